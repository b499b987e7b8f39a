/*
 * Declares the package's MVP contract: the presenter and view extend the shared base contract, and
 * the view is also a BackdoorWindow target that shows text and adds or removes event collectors.
 */
package com.callara.vlive.base;

import com.callara.vlive.ui.widget.ITarget;
import com.xyz.module.support.backdoor.BackdoorWindow;

import org.jetbrains.annotations.NotNull;

/**
 * This package's MVP contract: the shared one, plus what the live screens need.
 */
public interface IBaseContract {

    interface IPresenter extends com.xyz.base.app.mvp.IBaseContract.IPresenter {

    }

    interface IView extends BackdoorWindow.BackdoorTarget, com.xyz.base.app.mvp.IBaseContract.IView {

        void showFormattedMessage(String formatTextResId, Object... obj);

        void showMessage(String str);

        /**
         * A collector's onKeyEvent and onTouchEvent return false unless overridden, so by default
         * it consumes no event.
         */
        void addTargets(@NotNull ITarget.Collector collector);

        void removeTargets(@NotNull ITarget.Collector collector);
    }
}
