/*
 * Answers every get, put and record lookup from the in-memory mockData map rather than over a
 * network. It registers itself as a global service and asserts that EyeInfo.isTowServer() is
 * false.
 */
package eye.service;

import eye.EyeInfo;
import eye.transfer.EyeRecord;
import eye.transfer.ServerConnectionService;
import eye.util.NamedMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MockConnectionService extends ServerConnectionService {
   public Map<String, File> mockFiles = new HashMap();
   public NamedMap<EyeRecord> mockData = new NamedMap();

   public MockConnectionService() {
      this.setGlobalService(true);
      assert !EyeInfo.isTowServer();

   }

   public String computeAddress() {
      return "Mock";
   }

   public EyeRecord get(String path, Map<String, String> args) {
      assert this.isReady();

      return this.mockData.require(path);
   }

   public EyeRecord getRecord(String key) {
      // Only the segment after the last slash is used as the key, so "a/b/Foo" looks up "Foo"; a
      // key with no slash gives -1 + 1 = 0 and is used whole.
      int parts = key.lastIndexOf("/");
      String clazz = key.substring(parts + 1);
      return this.mockData.require(clazz);
   }

   protected void init() {
   }

   public boolean isCritical() {
      return false;
   }

   /**
    * The yaml and args are not used, so put returns the stored record for the path exactly as get
    * does.
    */
   public EyeRecord put(String path, String yaml, Map<String, String> args) {
      return this.mockData.require(path);
   }
}
