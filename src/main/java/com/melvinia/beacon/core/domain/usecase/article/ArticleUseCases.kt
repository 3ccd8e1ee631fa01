/*
 * Turns the API's article fetch and rating calls into sealed results, so an IOException becomes an
 * Error or Failure case instead of a throw. Other exceptions still propagate to the caller.
 */
package com.melvinia.beacon.core.domain.usecase.article

import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.ArticleDetails
import java.io.IOException

class GetArticleDetailsUseCase(private val api: BeaconApi) {

    sealed class Result {
        data class Success(val article: ArticleDetails) : Result()
        object NotFound : Result()
        object Error : Result()
    }

    operator fun invoke(articleId: String): Result = try {
        // A null article from the API becomes NotFound, not Error.
        api.article(articleId)?.let { Result.Success(it) } ?: Result.NotFound
    } catch (e: IOException) {
        Result.Error
    }
}

class RateArticleUseCase(private val api: BeaconApi) {

    /** [Rate] finds the article helpful; [Related] does not. */
    sealed class Action(val articleId: String) {
        class Rate(articleId: String) : Action(articleId)
        class Related(articleId: String) : Action(articleId)
    }

    sealed class Result {
        object Success : Result()
        object Failure : Result()
    }

    operator fun invoke(action: Action): Result = try {
        // Success means only that rateArticle returned without throwing an IOException.
        api.rateArticle(action.articleId, helpful = action is Action.Rate)
        Result.Success
    } catch (e: IOException) {
        Result.Failure
    }
}
