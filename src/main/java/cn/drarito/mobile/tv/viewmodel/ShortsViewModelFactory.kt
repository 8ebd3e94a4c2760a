/*
 * Builds a ShortsViewModel with the given repository for any requested class assignable from it;
 * every other class throws IllegalArgumentException.
 */
package cn.drarito.mobile.tv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ShortsViewModelFactory(private val repository: ShortsSpRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ShortsViewModel::class.java)) {
            return ShortsViewModel(repository) as T // repository 注入
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
