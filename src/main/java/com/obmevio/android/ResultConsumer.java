/*
 * A page view that receives its presenter through setPresenter.
 */
package com.obmevio.android;

import com.obmevio.android.widget.view.PageView;

public interface ResultConsumer<T> extends PageView {

  void setPresenter(T t);

}
