package app.account;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import api.ApiClient;
import net.HttpRequest;
import net.HttpResponse;
import wappay.WapPay;

/**
 * Charge query and verify client. checkCharge stores the server's charge data in static fields,
 * which verifyCharge then uses. This state is shared by all instances, so a query must be verified
 * before another one starts.
 */
public final class ChargeClient {
   public static String serverUrl = "http://charge.example:8081/gs/"; //计费查询地址
   private static String chargeCheckPath = "chargecheck.do";
   private static String chargeUsePath = "chargeuse.do";
   private static boolean chargeUsed = false;
   private static String chargeCode = "";
   private static String logId = "";
   private static int chargeCount = -1;

   private String key = "";
   private String channel = "";
   private String carrier = "";
   private String version = "";
   private String operator = "";
   private String operatorDetail = "";

   /**
    * Only operatorDetail is defaulted to empty; the other fields are kept as given and checked
    * later by hasRequiredParams.
    */
   public ChargeClient(String key, String channel, String carrier, String version, String operator, String operatorDetail) {
      this.key = key;
      this.channel = channel;
      this.carrier = carrier;
      this.version = version;
      this.operator = operator;
      if (operatorDetail == null) {
         operatorDetail = "";
      }

      this.operatorDetail = operatorDetail;
   }

   
   /**
    * Returns {code, message}. Codes -2 to -5 are local failures. Otherwise the code is the
    * server's query code, or -6 if the body cannot be parsed. State is reset first, so a failed
    * query leaves nothing for verifyCharge to act on.
    */
   public final String[] checkCharge(boolean noProxy) {
      resetState();
      HttpResponse response = null; 
      
      String[] resultData = new String[2];
     
      boolean paramsValid = hasRequiredParams();
      
      if (!paramsValid) { 
         resultData[0] = "-2";
         resultData[1] = "Some Params is null";
      } else {
         StringBuffer queryBuffer = new StringBuffer();
         
         queryBuffer.append("k=" + key);
         queryBuffer.append("&c=" + channel);
         queryBuffer.append("&cp=" + carrier);
         queryBuffer.append("&v=" + version);
         queryBuffer.append("&op=" + operator);
         queryBuffer.append("&opd=" + operatorDetail);
         
         Hashtable requestHeaders = new Hashtable();
      
         requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
         
         byte[] data = queryBuffer.toString().getBytes();
         HttpRequest s = new HttpRequest(serverUrl + chargeCheckPath,"POST", data, requestHeaders);
        
         response = new HttpResponse();
         try {
        	 response = HttpRequest.send(s, noProxy, "");
         } catch (Exception ex) {
            resultData[0] = "-3";
            resultData[1] = "sendHttpRequest Error:" + ex;
            return resultData;
         }

         if (response == null) {
            resultData[0] = "-4";
            resultData[1] = "response==null";
         } else {
            if (response.getResponseCode() == 200) {
               byte[] responseContent = response.getData();
               if (responseContent != null) {
                  resultData = parseResponse(responseContent);
               } else {
                  resultData[0] = "-5";
                  resultData[1] = "responseCode==" + response.getResponseCode();
               }
            } else {
               resultData[0] = "-5";
               resultData[1] = "responseCode==" + response.getResponseCode();
            }

         }
      }
      return resultData;
   }

   
   /**
    * Returns 2 when the server reported the charge as already made, in which case only the use
    * call is sent. Returns 1 when all chargeCount charges succeeded and the use call was
    * confirmed. Any other outcome is negative; -555 means no query data is pending.
    */
   public final int verifyCharge(boolean proxy) {
      //检验参数合法性
      if (!hasRequiredParams()) {
         return -554;
      } else if (chargeUsed) {
    	 // The stored logId is reused, and state is not reset on this path.
    	 int result = useCharge(proxy); //扣费
    	 if (result == 1) {
            return 2;
         } else {
            return -551; 
         }
      } else if (chargeCode != null && !chargeCode.equals("") && logId != null && !logId.equals("") && chargeCount >= 0) {
    	  int successCount = 0;
          
          int total;
          // All chargeCount attempts run even after a failure, and only the success count decides
          // the result. Example: with chargeCount 3, two successes give -552 and none give -550.
          for(total = 1; total <= chargeCount; ++total) {
             if (ApiClient.checkErrorCode(WapPay.doCharge(channel, version, key, proxy, chargeCode, carrier, -1)) >= 0) {
                ++successCount;
             }
          }
          
          // successCount > 0 stops a chargeCount of 0 from counting as success; that case returns
          // -550.
          if (successCount >= chargeCount && successCount > 0) {
             if (useCharge(proxy) == 1) {
                resetState();
                return 1;
             } else {
                resetState();
                return -556;
             }
          } else {
             resetState();
             if (successCount < chargeCount && successCount > 0) {
                return -552;
             } else if (successCount == 0) {
                return -550;
             } else {
                return -553;
             }
          }
      } else {
         return -555;
      }
   }

   
   /**
    * Reports the charge for logId as used. Returns 1 when the reply starts with a non-negative
    * int. Failures: -501 send error, -502 no response, -503 non-200 or unreadable body, -505
    * negative reply.
    */
   private int useCharge(boolean proxy) {
      if (!hasRequiredParams()) {
         return -500;
      } else {
         HttpResponse response = null;
         StringBuffer queryBuffer = new StringBuffer();
         
         queryBuffer.append("k=" + key);
         queryBuffer.append("&c=" + channel);
         queryBuffer.append("&cp=" + carrier);
         queryBuffer.append("&v=" + version);
         queryBuffer.append("&op=" + operator);
         queryBuffer.append("&opd=" + operatorDetail);
         queryBuffer.append("&lid=" + logId);
         Hashtable requestHeaders = new Hashtable();
       
         requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
         
         byte[] data = queryBuffer.toString().getBytes();
         HttpRequest s = new HttpRequest(serverUrl + chargeUsePath,"POST", data, requestHeaders);
        
         response = new HttpResponse();

         try {
        	 response = HttpRequest.send(s, proxy, "");      //计费请求
         } catch (Exception ex) {
            return -501;
         }

         if (response == null) {
            return -502;
         } else {
            byte[] responseContent;
            if (response.getResponseCode() == 200) {
               responseContent = response.getData();
            } else {
               responseContent = null;
            }

            if (responseContent != null) {
               ByteArrayInputStream bais = new ByteArrayInputStream(responseContent);
               DataInputStream dis = new DataInputStream(bais);

               try {
            	   int id = dis.readInt();
            	  int code = 0;
                  if (id < 0) {
                     return -505;
                  }
               } catch (Exception ex1) {
                  return -503;
               }
            } else {
               return -503;
            }

            return 1;
         }
      }
   }

   
   /**
    * Reply layout: int code, then UTF message. Code 1 adds UTF chargeCode, UTF logId and int
    * count; code 2 adds UTF logId. A short body gives -6, but any fields read before the failure
    * keep their new values.
    */
   private static String[] parseResponse(byte[] response) {
      String[] data = new String[2];
      ByteArrayInputStream chargeDataStream = new ByteArrayInputStream(response);
      DataInputStream is = new DataInputStream(chargeDataStream);

      try {
         int queryCode = is.readInt();
         data[0] = Integer.toString(queryCode);
         String queryMsg = is.readUTF();
         data[1] = queryMsg;
         if (queryCode == 1) {
            chargeUsed = false;
            chargeCode = is.readUTF();
            logId = is.readUTF();
            chargeCount = is.readInt();
         } else if (queryCode == 2) {
            chargeUsed = true;
            logId = is.readUTF();
         } else {
            chargeUsed = false;
         }

         is.close();
         chargeDataStream.close();
      } catch (IOException ex) {
         data[0] = "-6";
         data[1] = "parseChargeQueryData Error:" + ex;
      }

      return data;
   }

   
   private static void resetState() {
      chargeCode = "";
      logId = "";
      chargeCount = -1;
      chargeUsed = false;
   }
    
   /**
    * key, channel, carrier, version and operator must be non-empty; operatorDetail may be empty.
    */
   private boolean hasRequiredParams() {
      boolean hasRequiredParams = false;
      if (key != null && !key.equals("") && channel != null && !channel.equals("") && carrier != null && !carrier.equals("") && version != null
      &&!version.equals("") && operator != null && !operator.equals("")) {
         hasRequiredParams = true;
      }

      return hasRequiredParams;
   }
}
