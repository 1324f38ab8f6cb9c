package com.bugsnag.android.unreal;

public final class R {

  private R() {
    //prevent instantiation
  }

}
