/*
 * Res anchors access to bundled files: readBytes and getUri prefix a relative path with the
 * package's resource directory before delegating to the library.
 */
package latex.latex_renderer.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/latex.latex_renderer.generated.resources/$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/latex.latex_renderer.generated.resources/$path")

  /**
   * These empty objects carry no members of their own; extension properties such as
   * Res.font.katex_main_bold are declared on them.
   */
  public object drawable

  public object font

  public object string

  public object plurals

  public object array
}
