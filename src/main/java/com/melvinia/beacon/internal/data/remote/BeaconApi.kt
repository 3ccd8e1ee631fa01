package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ArticleDetails

/** The SDK's remote service: help articles, conversations and chat. */
interface BeaconApi {

    // Articles
    /** The article, or null when the service has none with that id. */
    fun article(articleId: String): ArticleDetails?

    fun rateArticle(articleId: String, helpful: Boolean)

    // Conversations

    // Chat

}
