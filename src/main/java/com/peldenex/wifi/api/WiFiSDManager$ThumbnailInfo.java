/*
 * Pairs a thumbnail bitmap with a flag telling whether finding it has finished.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

class WiFiSDManager$ThumbnailInfo
{
  Bitmap bmp;
  boolean findDone;
  
  public WiFiSDManager$ThumbnailInfo(Bitmap bmp, boolean findDone)
  {
    this.bmp = bmp;
    this.findDone = findDone;
  }
}
