/*
 * Caches model answers by stem, focus and question. ask hashes the normalized inputs into a key
 * and returns a stored answer on a hit. Otherwise it builds a prompt, calls the injected function
 * and stores the result only if it passes every check.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.db.AskCacheDao
import com.brasania.rescuer.data.model.AskCache
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer
import java.security.MessageDigest

class AskCacheService(
    private val repo: Repository,
    private val ask: suspend (String) -> String,
    private val validateAnswer: (String) -> Boolean = { true }
) {
    suspend fun ask(
        stem: String,
        focus: String,
        question: String,
        stepIndex: Int? = null,
        buildPrompt: (String, String, String, Int?) -> String
    ): String {
        val key = makeKey(stem, focus, question)
        // stepIndex is not part of the key, so the same question at different steps gets one
        // cached answer.
        repo.askCacheDao.getByKey(key)?.let { return it.answer }
        val prompt = buildPrompt(stem, focus, question, stepIndex)
        val answer = ask(prompt)
        // A rejected answer is still returned but not stored, so the next identical call asks
        // again.
        if (answer.isNotBlank() && !isFailure(answer) && validateAnswer(answer)) {
            repo.askCacheDao.upsert(
                AskCache(
                    askKey = key,
                    stem = stem,
                    focus = focus,
                    question = question,
                    answer = answer,
                    stepIndex = stepIndex ?: 0
                )
            )
        }
        return answer
    }

    suspend fun history(stem: String): List<AskCache> {
        // A blank stem returns an empty list without querying the DAO.
        if (stem.isBlank()) return emptyList()
        return repo.askCacheDao.getByStem(stem)
    }

    fun makeKey(stem: String, focus: String, question: String): String {
        val normStem = LatexNormalizer.normalize(stem).trim()
        // Collapsing whitespace makes "a  b " and "a b" share a key.
        val normFocus = focus.trim().replace(Regex("\\s+"), " ")
        val normQ = question.trim().replace(Regex("\\s+"), " ")
        // The NUL separators keep field boundaries apart, so "ab"+"c" and "a"+"bc" hash
        // differently.
        val raw = normStem + "\u0000" + normFocus + "\u0000" + normQ
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun isFailure(answer: String): Boolean {
        // Matching is by prefix after trimming.
        val t = answer.trim()
        return t.startsWith("回答失败") ||
            t.startsWith("解答失败") ||
            t.startsWith("识别失败") ||
            t.startsWith("画图失败")
    }
}
