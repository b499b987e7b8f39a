package com.callara.vlive.base;

import com.callara.vlive.ui.widget.ITarget;
import com.xyz.module.support.backdoor.BackdoorWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Combines the shared MVP view contract with BackdoorWindow.BackdoorTarget and adds message and
 * target methods.
 */
public interface IBaseContract$IView extends BackdoorWindow.BackdoorTarget, com.xyz.base.app.mvp.IBaseContract$IView{

    void showFormattedMessage(String formatTextResId, Object... obj);

    void showMessage(String str);

    void addTargets(@NotNull ITarget.Collector collector);

    void removeTargets(@NotNull ITarget.Collector collector);
}
