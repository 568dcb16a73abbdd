/*
 * Runs on the main thread and checks the slot's generation before clearing anything, so a slot
 * that was rebound or reset since the render started keeps its newer tasks.
 */
package tasks

import app.palette.DocumentView

/**
 * Posted when a render of the slot fails (kind 2): unless the slot has moved on, it forgets its
 * tasks, so the next bind or tile pass renders it again.
 */
class ViewRefresh(private val slot: DocumentView.PageHolder, private val generation: Int, kind: Int) : Runnable {
    override fun run() {
        if (slot.generation != generation) return
        slot.pendingTask = null
        slot.pending = null
    }
}
