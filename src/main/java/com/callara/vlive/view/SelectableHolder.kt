/*
 * Lets a holder take a selected state through one setter.
 */
package com.callara.vlive.view

/**
 * 使用场景：Selectable只负责修改状态并传递给下层，不需要动画或更新时，可以采用这个将状态的视差不断调用降到内部实现
 * */
interface SelectableHolder {
    fun setSelected(selected:Boolean)
}
