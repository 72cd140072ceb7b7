package com.synovan.walgo.domain;

/**
 * Listener notified about field update
 */
public interface InfoFieldUpdateListener {
  void onInfoFieldsUpdated();
}
