/*
 * Declares one font resource per bundled .ttf file and exposes each as a property on Res.font.
 * Every resource sits in a private lazy holder, so it is built once on first use and the public
 * getter returns that same instance afterwards. Each resource has a single item with an empty
 * qualifier set, whose path joins MD, the font folder and the file name.
 * _collectCommonMainFont0Resources reads all twenty getters to register them in a map supplied by
 * the caller, which creates every resource.
 */
package latex.latex_renderer.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Matches the prefix that Res.readBytes and Res.getUri add, so MD + "font/katex_main_bold.ttf"
 * names the same file as Res.readBytes("font/katex_main_bold.ttf").
 */
private const val MD: String = "composeResources/latex.latex_renderer.generated.resources/"

/**
 * The opt-in allows calling constructors the library marks with InternalResourceApi, and each
 * holder below repeats it.
 */
@OptIn(InternalResourceApi::class)
private val katexAmsRegularResource:
    FontResource by lazy {
        // Kotlin's default lazy is synchronized, so concurrent first reads still produce one
        // instance. The empty qualifier set makes this the item used for any locale, theme or
        // density. The two -1 values are passed unchanged for every font here.
        FontResource(
      id = "font:katex_ams_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_ams_regular.ttf", -1, -1),
      )
    )
    }

/**
 * Returns the cached holder rather than constructing a new resource, so repeated reads of
 * Res.font.katex_ams_regular are the same object.
 */
public val Res.font.katex_ams_regular: FontResource
  get() = katexAmsRegularResource

@OptIn(InternalResourceApi::class)
private val katexCaligraphicBoldResource:
    FontResource by lazy {
        // The id carries a font: prefix that the collector's map key for this resource,
        // katex_caligraphic_bold, leaves out.
        FontResource(
      id = "font:katex_caligraphic_bold",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_caligraphic_bold.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_caligraphic_bold: FontResource
  get() = katexCaligraphicBoldResource

@OptIn(InternalResourceApi::class)
private val katexCaligraphicRegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_caligraphic_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_caligraphic_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_caligraphic_regular: FontResource
  get() = katexCaligraphicRegularResource

@OptIn(InternalResourceApi::class)
private val katexFrakturBoldResource:
    FontResource by lazy {
        // The bold and regular fraktur entries differ only in id and file name. Adding a style
        // means adding a new holder, a getter and a put call in the collector.
        FontResource(
      id = "font:katex_fraktur_bold",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_fraktur_bold.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_fraktur_bold: FontResource
  get() = katexFrakturBoldResource

@OptIn(InternalResourceApi::class)
private val katexFrakturRegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_fraktur_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_fraktur_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_fraktur_regular: FontResource
  get() = katexFrakturRegularResource

@OptIn(InternalResourceApi::class)
private val katexMainBoldResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_main_bold",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_main_bold.ttf", -1, -1),
      )
    )
    }

/**
 * Getters only read their holder, so renaming the public property leaves the id and file path
 * untouched. The collector's string key is separate and stays as written unless it is changed too.
 */
public val Res.font.katex_main_bold: FontResource
  get() = katexMainBoldResource

@OptIn(InternalResourceApi::class)
private val katexMainBolditalicResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_main_bolditalic",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_main_bolditalic.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_main_bolditalic: FontResource
  get() = katexMainBolditalicResource

@OptIn(InternalResourceApi::class)
private val katexMainItalicResource:
    FontResource by lazy {
        // After MD is substituted, this resolves to
        // composeResources/latex.latex_renderer.generated.resources/font/katex_main_italic.ttf.
        FontResource(
      id = "font:katex_main_italic",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_main_italic.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_main_italic: FontResource
  get() = katexMainItalicResource

@OptIn(InternalResourceApi::class)
private val katexMainRegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_main_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_main_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_main_regular: FontResource
  get() = katexMainRegularResource

@OptIn(InternalResourceApi::class)
private val katexMathBolditalicResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_math_bolditalic",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_math_bolditalic.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_math_bolditalic: FontResource
  get() = katexMathBolditalicResource

@OptIn(InternalResourceApi::class)
private val katexMathItalicResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_math_italic",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_math_italic.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_math_italic: FontResource
  get() = katexMathItalicResource

@OptIn(InternalResourceApi::class)
private val katexSansserifBoldResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_sansserif_bold",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_sansserif_bold.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_sansserif_bold: FontResource
  get() = katexSansserifBoldResource

@OptIn(InternalResourceApi::class)
private val katexSansserifItalicResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_sansserif_italic",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_sansserif_italic.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_sansserif_italic: FontResource
  get() = katexSansserifItalicResource

@OptIn(InternalResourceApi::class)
private val katexSansserifRegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_sansserif_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_sansserif_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_sansserif_regular: FontResource
  get() = katexSansserifRegularResource

@OptIn(InternalResourceApi::class)
private val katexScriptRegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_script_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_script_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_script_regular: FontResource
  get() = katexScriptRegularResource

@OptIn(InternalResourceApi::class)
private val katexSize1RegularResource:
    FontResource by lazy {
        // The four size fonts follow the same pattern, with the sizeN part kept identical across
        // the id, the property and the file name.
        FontResource(
      id = "font:katex_size1_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_size1_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_size1_regular: FontResource
  get() = katexSize1RegularResource

@OptIn(InternalResourceApi::class)
private val katexSize2RegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_size2_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_size2_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_size2_regular: FontResource
  get() = katexSize2RegularResource

@OptIn(InternalResourceApi::class)
private val katexSize3RegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_size3_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_size3_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_size3_regular: FontResource
  get() = katexSize3RegularResource

@OptIn(InternalResourceApi::class)
private val katexSize4RegularResource:
    FontResource by lazy {
        FontResource(
      id = "font:katex_size4_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_size4_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_size4_regular: FontResource
  get() = katexSize4RegularResource

@OptIn(InternalResourceApi::class)
private val katexTypewriterRegularResource:
    FontResource by lazy {
        // This is the last holder. Any font added after it also needs a getter and an entry in
        // _collectCommonMainFont0Resources to appear in Res.allFontResources.
        FontResource(
      id = "font:katex_typewriter_regular",
      items = setOf(
        ResourceItem(setOf(), "${MD}font/katex_typewriter_regular.ttf", -1, -1),
      )
    )
    }

public val Res.font.katex_typewriter_regular: FontResource
  get() = katexTypewriterRegularResource

/**
 * Copies all twenty fonts into the given map under keys without the font: prefix. Each put
 * replaces any existing entry with the same key, and the map is not cleared first, so entries
 * already present under other keys remain. Res.allFontResources calls it once, while building its
 * map.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Each getter read here forces its lazy holder, so after this call all twenty resources exist
  // even if none was used before.
  map.put("katex_ams_regular", Res.font.katex_ams_regular)
  map.put("katex_caligraphic_bold", Res.font.katex_caligraphic_bold)
  map.put("katex_caligraphic_regular", Res.font.katex_caligraphic_regular)
  map.put("katex_fraktur_bold", Res.font.katex_fraktur_bold)
  map.put("katex_fraktur_regular", Res.font.katex_fraktur_regular)
  map.put("katex_main_bold", Res.font.katex_main_bold)
  map.put("katex_main_bolditalic", Res.font.katex_main_bolditalic)
  map.put("katex_main_italic", Res.font.katex_main_italic)
  map.put("katex_main_regular", Res.font.katex_main_regular)
  map.put("katex_math_bolditalic", Res.font.katex_math_bolditalic)
  map.put("katex_math_italic", Res.font.katex_math_italic)
  map.put("katex_sansserif_bold", Res.font.katex_sansserif_bold)
  map.put("katex_sansserif_italic", Res.font.katex_sansserif_italic)
  map.put("katex_sansserif_regular", Res.font.katex_sansserif_regular)
  map.put("katex_script_regular", Res.font.katex_script_regular)
  map.put("katex_size1_regular", Res.font.katex_size1_regular)
  map.put("katex_size2_regular", Res.font.katex_size2_regular)
  map.put("katex_size3_regular", Res.font.katex_size3_regular)
  map.put("katex_size4_regular", Res.font.katex_size4_regular)
  // Since mutableMapOf keeps insertion order, iterating Res.allFontResources yields
  // katex_ams_regular first and katex_typewriter_regular last.
  map.put("katex_typewriter_regular", Res.font.katex_typewriter_regular)
}
