package com.melvinia.beacon.internal.domain.model

/** A help article; [linkedArticleUrls] maps the URLs in its text that lead to other articles to their ids. */
data class ArticleDetails(
    val id: String,
    val title: String,
    val text: String,
    val linkedArticleUrls: Map<String, String> = emptyMap()
)
