/*
 * Called by ErrorDialog when its refresh button, its only way out, is tapped.
 */
package com.dratelix.slgxm.util;

public interface ErrorDialogCallBack {
    void clickRefreshButton();
}
