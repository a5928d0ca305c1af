/*
 * Forwards doodle stroke counts unchanged to the HandWritingView's callback field. The field is
 * read at each change, and changes are dropped while it is null.
 */
package com.zendeza.cloud.view.handwriting;

/**
 * Passes the doodle changes of a {@link HandWritingView} on to its callback.
 */
class DoodleListenerImpl implements DoodleListener {

    private final HandWritingView mView;

    DoodleListenerImpl(HandWritingView view) {
        mView = view;
    }

    @Override
    public void onPathChanged(int drawPathCount, int undonePathCount) {
        if (mView.callback != null) {
            mView.callback.onPathChanged(drawPathCount, undonePathCount);
        }
    }
}
