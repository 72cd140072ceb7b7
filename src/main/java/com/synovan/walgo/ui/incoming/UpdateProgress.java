/*
 * Callback that receives one int, named total, on each update.
 */
package com.synovan.walgo.ui.incoming;

public interface UpdateProgress {
    void update(int total);
}
