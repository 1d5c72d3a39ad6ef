package com.torsaVex.android.util;

import com.torsaVex.android.framework.ZAApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将账号信息写入本地文件
 *
 */
public class AccountFileWriter {

  /* 存账号信息的文件路径，在应用私有目录下，别的应用读不到 */
  private static String getDataFilePath() {
      // getStorageDir has already tried to create .nomedia, and the directory is made here only if
      // missing. The result of mkdirs is not checked.
      String dir = getStorageDir();
      if (!new File(dir).exists()) {
          new File(dir).mkdirs();
      }
      return dir + File.separator + "data.tmp";
  }
  
  private static String getStorageDir() {
      String dir = ZAApplication.getContext().getFilesDir() + File.separator
              + "com.talreren" + File.separator;
      try {
          // createNewFile returns false when the marker already exists, so calling this on every
          // save is harmless. An IOException is only printed.
          new File(dir, ".nomedia").createNewFile();
      } catch (IOException e) {
          e.printStackTrace();
      }
      return dir;
  }

  public static void saveAccount() {
      String token = AccountStore.getToken();
      String sid = AccountStore.getSid();
      String accountId = AccountStore.getAccount();
      String password = PrefsHelper.getString(
              ZAApplication.getContext(), "pw_record",
              null);
      JSONObject js = new JSONObject();
      try {
          js.put("token", token);
          js.put("sid", sid);
          js.put("accountId", accountId);
          js.put("password", password);
      } catch (JSONException e) {
          e.printStackTrace();
      }

      // Any earlier file is deleted and created again, so the file holds only the latest account
      // fields. org.json drops a key whose value is null, so a missing token, sid, account or
      // password is absent from the output, not written as null.
      File file = new File(getDataFilePath());
      if (file.exists()) {
          file.delete();
      }
      try {
          file.createNewFile();
      } catch (IOException e) {
          e.printStackTrace();
      }

      FileOutputStream fos = null;
      try {
          fos = new FileOutputStream(file.getAbsolutePath());
          fos.write(js.toString().getBytes());
          fos.flush();
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          // Closing happens in finally, so the stream is released even when the write fails.
          if (fos != null) {
              try {
                  fos.close();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      }
  }
}
