/*
 * Reports whether the device shows signs of root by checking, in order, whether "su" can be
 * launched, whether known su or superuser files exist, and whether hidden .ext files exist in the
 * system binary folders. isRooted is true as soon as any one check is true.
 */
package com.obdevik.kidslevel1;

import java.io.File;

/**
 * 루팅
 */
public final class RootDetector {
   public final boolean canExecuteSu() {
      boolean canExecute;
      try {
         // The started process is destroyed at once, which also closes its streams. Only a failure
         // to launch "su" makes this false.
         Runtime.getRuntime().exec("su").destroy();
         canExecute = true;
      } catch (Exception e) {
         canExecute = false;
      }

      return canExecute;
   }

   public final boolean hasSuBinary() {
      // Only existence is tested; a path counts even if it is not executable. A path the app
      // cannot check also reads as absent.
      String[] paths = new String[]{"/sbin/su", "/system/su", "/system/sbin/su", "/system/xbin/su", "/data/data/com.noshufou.android.su", "/system/app/Superuser.apk"};

      for(int i = 0; i < paths.length; ++i) {
         String path = paths[i];
         if ((new File(path)).exists()) {
            return true;
         }
      }

      return false;
   }

   public final boolean hasExtFile() {
      String[] paths = new String[]{"/system/bin/.ext", "/system/xbin/.ext"};

      for(int i = 0; i < paths.length; ++i) {
         String path = paths[i];
         if ((new File(path)).exists()) {
            return true;
         }
      }

      return false;
   }

   public final boolean isRooted() {
      // Runs on a new instance rather than this one. Once a check returns true, the later checks
      // are not run, so file checks happen only when su cannot be launched.
      RootDetector detector = new RootDetector();
      boolean rooted = detector.canExecuteSu();
      if (!rooted) {
         rooted = detector.hasSuBinary();
         if (!rooted) {
            rooted = detector.hasExtFile();
         }
      }

      return rooted;
   }
}
