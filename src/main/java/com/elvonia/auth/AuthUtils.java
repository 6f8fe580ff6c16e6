/*
 * Signs and checks HMAC-authenticated URLs and strings, with keys and algorithm names read from
 * the shared AppConfig singleton. getAuthenticatedUrl strips a configured domain, adds an access
 * key and an expiry timestamp to the query, signs a prefix plus the path and query, and appends
 * the hex digest as authtoken. verifyAuthUrl reverses this: parseQuery extracts authtoken and
 * timestamp, and the URL text before the last "&" is signed again with the caller's prefix and
 * compared. verifyHash applies the same HMAC to a single string.
 */
package com.elvonia.auth;

import com.elvonia.app.LogHolder;
import com.elvonia.download2.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthUtils {
    /**
     * Read once when the class loads, so each method checks it for null before using it.
     */
    static AppConfig config = AppConfig.getInstance();
    private static String tag = "AuthUtils";
    /**
     * Only the segment after the first "?" is split into "&"-separated pairs. Pairs with no "=" or
     * an empty value are dropped, and values are not URL-decoded. A later duplicate key replaces
     * an earlier one. A null url throws inside the try, which returns an empty map.
     */
    public static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> paramMap = new HashMap<>();
        try {
            if(url.length()>0) {
                String query[] = url.split("\\?");
                if(query.length>1){
                    String parasms[]=query[1].split("&");
                    for(int i=0; i<parasms.length; i++){
                        String[] para=parasms[i].split("=");
                        if(para.length>1){
                            paramMap.put(para[0], para[1]);
                        }
                    }

                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return paramMap;
    }
    /**
     * Returns true only when authtoken equals the lowercase hex HMAC of companyIdAppId + base path
     * + "?" + every parameter before the last "&", and timestamp is not yet past in epoch seconds.
     * This mirrors the text getAuthenticatedUrl signs, with companyIdAppId in place of its
     * querystring argument, provided authtoken is the final parameter.
     */
    public static boolean verifyAuthUrl(String companyIdAppId, String url) {
        if(config==null) {
            System.out.println("config is null");
            return false;
        }
        try {
            String query = "";
            HashMap<String, String> paramMap = parseQuery(url);
            // parseQuery finds pairs only after a "?", so from here on the url always contains
            // one.
            if(paramMap.size()==0)
                return false;
            if(url.contains("?")) {
                String params = url.substring(url.indexOf("?")+1);
                // Drops the final parameter. For example, "/f?id=7&timestamp=T&authtoken=ab" gives
                // query "id=7&timestamp=T" and url "/f". With no "&", lastIndexOf returns -1,
                // substring throws, and the final catch returns false.
                query = params.substring(0,params.lastIndexOf("&"));
                url = url.substring(0,url.indexOf("?"));
            }
            String path = companyIdAppId+url+"?"+query;
            SecretKeySpec signingKey = new SecretKeySpec(config.get("APPSECRET").getBytes(Charset.defaultCharset()), config.get("URL_ENCODING"));
            Mac mac = Mac.getInstance(config.get("ENCODING_ALGORITHM"));
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(path.getBytes(config.get("URL_ENCODING")));
            StringBuilder result = new StringBuilder();
            for (byte b : rawHmac) {
                result.append(String.format("%02x", b & 0xFF));
            }
            String sign = result.toString();
            // A missing authtoken, one that does not match the signature, or a timestamp (the expiry
            // time getAuthenticatedUrl signs) already past fails here.
            String token = paramMap.get("authtoken");
            // The token comparison is case-sensitive, so an uppercase hex token fails. A missing
            // timestamp makes parseLong throw, and the final catch turns that into false.
            return token != null && MessageDigest.isEqual(token.getBytes(Charset.defaultCharset()), sign.getBytes(Charset.defaultCharset()))
                    && Long.parseLong(paramMap.get("timestamp")) >= System.currentTimeMillis()/1000;
        }
        catch (UnsupportedEncodingException e) {
            LogHolder.getLogger().logger().error(tag+" verifyAuthUrl failed "+e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LogHolder.getLogger().logger().error(tag+" verifyAuthUrl failed "+e.getMessage());
        } catch (InvalidKeyException e) {
            LogHolder.getLogger().logger().error(tag+" verifyAuthUrl failed "+e.getMessage());
        } catch (Exception e) {
            LogHolder.getLogger().logger().error(tag+" verifyAuthUrl failed "+e.getMessage());

        }
        return false;
    }
    /**
     * Computes the HMAC of amount, encoded in the platform default charset, and compares its hex
     * form to hash ignoring case. A null hash compares unequal, and a null amount throws into the
     * catch, so both give false.
     */
    public static boolean verifyHash(String amount, String hash) {
        if(config==null) {
            System.out.println("config is null");
            return false;
        }
        try {
            SecretKeySpec signingKey = new SecretKeySpec(config.get("APPSECRET").getBytes(Charset.defaultCharset()), config.get("ENCODING_ALGORITHM"));
            Mac mac = Mac.getInstance(config.get("ENCODING_ALGORITHM"));
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(amount.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : rawHmac) {
                result.append(String.format("%02x", b & 0xFF));
            }
            return result.toString().equalsIgnoreCase(hash);


        } catch (NoSuchAlgorithmException e) {
            LogHolder.getLogger().logger().error(tag+" verify hash failed "+e.getMessage());
        } catch (InvalidKeyException e) {
            LogHolder.getLogger().logger().error(tag+" verify hash failed "+e.getMessage());
        } catch (Exception e) {
            LogHolder.getLogger().logger().error(tag+" verify hash failed "+e.getMessage());
        }
        return false;
    }
    /**
     * Returns the empty string when config is null or one of the three caught exceptions occurs.
     */
    public static String getAuthenticatedUrl(String path, String querystring) {
        String result = "";
        if(config == null)
            return "";
        try {
            String query = "";
            String domain = "";
            // The three domains are tested in this order, and each one found is removed from path.
            // domain keeps the last match, which is put back in front of the result.
            if(config.get("APIDOMAIN")!=null && path.contains(config.get("APIDOMAIN"))) {
                domain = config.get("APIDOMAIN");
                path = path.replaceFirst(domain,"");
            }
            if(config.get("PORTALDOMAIN")!=null && path.contains(config.get("PORTALDOMAIN"))) {
                domain = config.get("PORTALDOMAIN");
                path = path.replaceFirst(domain,"");
            }
            if(config.get("LOCALDOMAIN")!=null && path.contains(config.get("LOCALDOMAIN"))) {
                domain = config.get("LOCALDOMAIN");
                path = path.replaceFirst(domain,"");
            }

            if(path.contains("?")) {
                // The trailing "&" joins an existing query to accesskey. With no "?" in path,
                // query stays empty.
                query = path.substring(path.indexOf("?")+1)+"&";
                path = path.substring(0,path.indexOf("?"));
            }
            String params = query + "accesskey="+ URLEncoder.encode(config.get("APPKEY"),config.get("URL_ENCODING"));
            // For example, TIMEOUT 300 at epoch second N gives timestamp N+300, which
            // verifyAuthUrl accepts until the clock passes it. A non-numeric TIMEOUT throws
            // NumberFormatException, which none of the catches below handle.
            params = params+"&timestamp="+(System.currentTimeMillis()/1000+Integer.parseInt(config.get("TIMEOUT")));
            // The second argument is prepended to the signed text only.
            String signed = querystring+path+"?"+params;

            SecretKeySpec signingKey = new SecretKeySpec(config.get("APPSECRET").getBytes(Charset.defaultCharset()), config.get("URL_ENCODING"));
            Mac mac = Mac.getInstance(config.get("ENCODING_ALGORITHM"));
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(signed.getBytes(config.get("URL_ENCODING")));
            StringBuilder result1 = new StringBuilder();
            for (byte b : rawHmac) {
                result1.append(String.format("%02x", b & 0xFF));
            }
            if(domain!=null && domain.length()>0)
                return domain+(((path.split(Pattern.quote("?"))[0]+"?"+params+"&authtoken="+result1.toString())));
            return (((path.split(Pattern.quote("?"))[0]+"?"+params+"&authtoken="+result1.toString())));
        } catch (UnsupportedEncodingException e) {
            LogHolder.getLogger().logger().error(tag+" Get Authendicated URL failed "+e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LogHolder.getLogger().logger().error(tag+" Get Authendicated URL failed "+e.getMessage());
        } catch (InvalidKeyException e) {
            LogHolder.getLogger().logger().error(tag+" Get Authendicated URL failed "+e.getMessage());
        }
        return result;
    }
}
