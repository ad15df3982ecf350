package com.aldavia.app

/** Pops [slot] from the stack of [tab] in [nav]. */
suspend fun popTabSlot(
  nav: ArchiveNav,
  tab: RootTab,
  slot: ArchiveNav.Slot,
) {
  // Passes the arguments to ArchiveNav.pop unchanged.
  nav.pop(tab, slot)
}
