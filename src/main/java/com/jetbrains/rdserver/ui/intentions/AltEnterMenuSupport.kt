package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker
import java.util.concurrent.atomic.AtomicInteger

internal val LOG = Logger.getInstance(AltEnterMenu::class.java)

/** Ids of the menu items, unique across menus. */
internal val idCounter = AtomicInteger()

/** The UI an intention shows while it runs. */
class IntentionActionFeelLuckyUiMarker private constructor(val intentionText: String) : FeelLuckyUiMarker {
  companion object {
    fun createToken(intention: IntentionAction) = IntentionActionFeelLuckyUiMarker(intention.text)
  }
}

/** Whether the guard that keeps guests from commands they may not run is switched off (registry key "rdserver.modcommand.guard.off"). */
fun AltEnterMenu.Companion.isUnguarded(): Boolean = Registry.`is`("rdserver.modcommand.guard.off")

/** Whether the guard is on: it is, unless switched off. */
fun AltEnterMenu.Companion.guardEnabled(): Boolean = !isUnguarded()
