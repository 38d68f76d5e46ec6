/*
 * Shares one BorrowEngine across all BorrowViewModel instances through static fields guarded by a
 * class lock. Each construction bumps holders and creates the engine only if none is retained, and
 * the engine is stopped when the count returns to zero.
 */
package com.selvevo.borrow.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.selvevo.borrow.control.BorrowEngine

class BorrowViewModel(application: Application) : AndroidViewModel(application) {
    val engine: BorrowEngine = synchronized(BorrowViewModel::class.java) {
        holders++
        retainedEngine ?: BorrowEngine(application.applicationContext).also { retainedEngine = it }
    }

    companion object {
        // 多个 ViewModel 实例复用同一个 Engine。
        private var retainedEngine: BorrowEngine? = null
        private var holders = 0
    }

    override fun onCleared() {
        // 最后一个 ViewModel 销毁时才结束借机任务。
        if (synchronized(BorrowViewModel::class.java) { --holders == 0 }) engine.stop()
        super.onCleared()
    }
}
