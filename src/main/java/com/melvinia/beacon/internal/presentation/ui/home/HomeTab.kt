/*
 * Names the two home tabs that article effects can switch to.
 */
package com.melvinia.beacon.internal.presentation.ui.home

enum class HomeTab { ANSWER, ASK }
