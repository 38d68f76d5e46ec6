package com.selvevo.borrow.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.selvevo.borrow.control.BorrowEngine

class BorrowViewModel(application: Application) : AndroidViewModel(application) {
    val engine: BorrowEngine = synchronized(BorrowViewModel::class.java) {
        retainedEngine ?: BorrowEngine(application.applicationContext).also { retainedEngine = it }
    }

    companion object {
        // 多个 ViewModel 实例复用同一个 Engine。
        private var retainedEngine: BorrowEngine? = null
    }

    override fun onCleared() {
        // ViewModel 销毁时结束借机任务。
        engine.stop()
        super.onCleared()
    }
}
