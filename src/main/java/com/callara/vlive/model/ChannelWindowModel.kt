package com.callara.vlive.model

import android.content.Context
import com.callara.vlive.contract.IChannelWindow
import com.xyz.base.app.mvp.BaseModel

/**
 * ChannelWindow model
 */
class ChannelWindowModel(context: Context) : BaseModel(context), IChannelWindow.IModel
