package app.account;

import java.util.Hashtable;

import api.ApiClient;

public final class AccountApi {
   private static String registerPath = "reg.do"; 
   private static String loginPath = "login.do"; 

   
   /**
    * A null carrier is sent as "0" and a null rop as an empty string, so the request always
    * carries all four fields.
    */
   public static String register(String mobile, String channel, String rop, String carrier, boolean byProxy) {
      if (carrier == null) {
         carrier = "0";
      }

      if (rop == null) {
         rop = "";
      }

      Hashtable params = new Hashtable();
      
      params.put("api.url", ChargeClient.serverUrl + registerPath);
    
      params.put("m", mobile);
      params.put("c", channel);
      params.put("rop", rop);
      params.put("cp", carrier);  
    
      return ApiClient.request(params, byProxy);
   }

  
   public static String login(String account, String deviceId, String sessionToken, String key, boolean byProxy) {
      String result;
     
      // An empty session token counts as missing; the other fields are only checked for null.
      // Missing input returns an error in the same "code,message" form, and no request is sent.
      if (account != null && deviceId != null && sessionToken != null && !sessionToken.equals("") && key != null) {
         Hashtable params = new Hashtable();
        
         params.put("api.url", ChargeClient.serverUrl + loginPath);
       
         params.put("u", account);
         params.put("p", deviceId);
         params.put("c", sessionToken);
         params.put("cp", key);     
         
         result = ApiClient.request(params, byProxy);
      } else {
         result = "-1,缺少必要信息，请检查。";
      }

      return result;
   }
}
