package com.aldavia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate

/**
 * 档案导航：每个 Tab 一个独立返回栈。路由用带 serial 的 [ArchiveNav.Slot]：同一 [ArchiveRoute] 可重复压栈，
 * serial 保证每个入栈实例可独立识别。
 */
class ArchiveNav {
    /** 一个入栈实例：route 加递增的 serial，同一 route 重复入栈也能区分。 */
    data class Slot(val route: ArchiveRoute, val serial: Long)

    private var nextSerial = 0L
    /**
     * Root slots draw serials from the shared counter in RootTab order, so nextSerial must stay
     * declared above this line.
     */
    private val stacks: Map<RootTab, SnapshotStateList<Slot>> =
        RootTab.entries.associateWith { mutableStateListOf(Slot(ArchiveRoute.Root, nextSerial++)) }

    /** 该 Tab 的返回栈（槽位列表）；栈底是该 Tab 的入口页。 */
    fun stack(tab: RootTab): SnapshotStateList<Slot> = stacks.getValue(tab)

    /** 该 Tab 是否已下钻（栈深 > 1）。 */
    fun isPushed(tab: RootTab): Boolean = stack(tab).size > 1

    var albumWords by mutableStateOf(false)
    /** 当前查看的日期，默认今天。 */
    var day: LocalDate by mutableStateOf(LocalDate.now())

    /** 压入一个新槽位（允许重复同一 route）。 */
    fun push(tab: RootTab, route: ArchiveRoute) { stack(tab).add(Slot(route, nextSerial++)) }

    /** 若 [route] 正是栈顶下面那一层，则后退一步；否则压入。 */
    fun openOrBack(tab: RootTab, route: ArchiveRoute) {
        val s = stack(tab)
        // With a single slot, lastIndex - 1 is -1 and getOrNull returns null, so this always
        // pushes.
        if (s.getOrNull(s.lastIndex - 1)?.route == route) {
            // Going back reuses the existing slot instead of stacking the same route twice.
            pop(tab)
        } else {
            push(tab, route)
        }
    }

    /** 退后一步：仅当已下钻（栈深 > 1）时才退，绝不退出该 Tab 栈底的入口页。 */
    fun pop(tab: RootTab) { val s = stack(tab); if (s.size > 1) s.removeAt(s.lastIndex) }

    /** 关闭自己的槽位：只有当它仍在栈顶时才弹出，不会误关更上层。 */
    fun pop(tab: RootTab, slot: Slot) { if (stack(tab).lastOrNull() == slot) pop(tab) }

    /** 弹回该 Tab 栈底的入口页。 */
    fun popToRoot(tab: RootTab) { val s = stack(tab); while (s.size > 1) s.removeAt(s.lastIndex) }

    /** 清空「今日」Tab 的下钻，并把日期重置为今天。 */
    fun backToToday() { popToRoot(RootTab.TODAY); day = LocalDate.now() }
}
