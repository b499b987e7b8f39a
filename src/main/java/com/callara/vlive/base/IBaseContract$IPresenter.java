package com.callara.vlive.base;

/**
 * Adds nothing; it only ties this package's presenter to the shared MVP presenter contract.
 */
public interface IBaseContract$IPresenter extends com.xyz.base.app.mvp.IBaseContract$IPresenter{

}
