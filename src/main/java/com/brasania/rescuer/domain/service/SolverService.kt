package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.SolutionCache
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer

class SolverService(
    private val repo: Repository,
    private val ask: suspend (prompt: String) -> String
) {
    /** Returns the cached solution for the question text, or asks for one and caches it when it is not blank. */
    suspend fun solve(stem: String, buildPrompt: (String) -> String): String {
        // Cache lookups use the normalized stem, so differently written LaTeX for the same
        // question shares one entry.
        val key = LatexNormalizer.normalize(stem)
        repo.solutionCacheDao.getByKey(key)?.let { return it.solution }

        // The prompt is built from the original stem, not the normalized key.
        val answer = ask(buildPrompt(stem))
        if (answer.isNotBlank()) {
            repo.solutionCacheDao.upsert(
                SolutionCache(stemKey = key, stem = stem, solution = answer)
            )
        }
        return answer
    }
}
