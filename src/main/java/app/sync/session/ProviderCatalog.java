/*
 * Talks to print-service providers through an XML-over-HTTP interface. Every call fetches a
 * document with XmlHttp and accepts it only when the root element's status attribute is "0".
 * fetchProviders reads the provider list, and fetchServices turns a provider's listing into
 * LoginSession entries. loginSession creates an upload session and returns an FTP or HTTP uploader
 * depending on the upload type, while completeUploadSession and cancelUploadSession report how the
 * session ended. URLs are templates whose %LOGIN%, %PASSWORD%, %SESSION%, %COUNTRY% and %LANGUAGE%
 * placeholders are filled in before each request.
 */
package app.sync.session;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import app.client.photos.sync.service.LoginException;
import app.client.photos.sync.service.LoginResult;
import base.util.AppConfig;
import app.client.util.XmlHttp;
import base.util.i18n.Messages;

/**
 * Fetches the provider list and the services of a provider, and creates,
 * completes and cancels upload sessions through the providers' XML interface.
 */

public class ProviderCatalog {

   /**
    * Returns a vector of ServiceFinder entries, or null when the list can't be fetched or has a
    * non-zero status. A test provider from print.service.test is put first when configured, but it
    * is dropped along with everything else when the list fails.
    */
   public static Vector fetchProviders(String providerListUrl) {
      Vector finders = new Vector();

      // optional test provider URL from the configuration.
      String testUrl = AppConfig.getInstance().getProperties().getProperty("print.service.test", "");
      if (testUrl.length() > 0) {
         // the test provider uses its address as its id as well.
         finders.addElement(new ServiceFinder(testUrl, testUrl));
      }

      try {
         Element root;
         Document xmlDocument = XmlHttp.fetchDocument(providerListUrl);
         if (xmlDocument == null) {
            throw new Exception("Unable to read URL");
         }
         root = xmlDocument.getDocumentElement();
         String statusCode = root.getAttribute("status");
         if (statusCode == null) {
            throw new Exception("No status in result");
         }
         if (!"0".equals(statusCode)) {
            throw new Exception("Status error: " + statusCode);
         }

         // provider listing
         Element providersElm = findChild(root, "providers");
         // getElementsByTagName searches all descendants, not only direct children. A missing
         // providers element throws here, and the outer catch turns that into null. Each provider
         // entry that fails to parse is skipped without affecting the others.
         NodeList providerElms = providersElm.getElementsByTagName("provider");
         for (int i=0; i<providerElms.getLength(); i++) {
            try {
               Element providerElm = (Element)providerElms.item(i);

               String providerId = getChildText(providerElm, "id");
               String getServicesMethod = getChildText(providerElm, "getServicesMethod");
               finders.addElement(new ServiceFinder(providerId, getServicesMethod));
            } catch (Throwable t) {
            }
         }
      } catch (Exception e) {
         return null;
      }
      return finders;
   }

   /**
    * Never returns null: a fetch or status failure gives an empty vector, and each service entry
    * that lacks a required element is skipped.
    */
   public static Vector fetchServices(String serviceListUrl, Locale locale) {
      Vector services = new Vector();

      String countryCode = locale.getCountry();
      String languageCode = locale.getLanguage();
      // replaceAll reads the placeholder as a regular expression, but these names have no special
      // characters, so they match literally. For Locale.GERMANY, %COUNTRY% becomes DE and
      // %LANGUAGE% becomes de.
      serviceListUrl = serviceListUrl.replaceAll("%COUNTRY%", countryCode);
      serviceListUrl = serviceListUrl.replaceAll("%LANGUAGE%", languageCode);
      try {
         Element root;
         Document xmlDocument = XmlHttp.fetchDocument(serviceListUrl);
         if (xmlDocument == null) {
            throw new Exception("Unable to read URL");
         }
         root = xmlDocument.getDocumentElement();
         String statusCode = root.getAttribute("status");
         if (statusCode == null) {
            throw new Exception("No status in result");
         }
         if (!"0".equals(statusCode)) {
            throw new Exception("Status error: " + statusCode);
         }

         // services listing
         Element serviceListElm = findChild(root, "services");
         NodeList serviceElmList = serviceListElm.getElementsByTagName("service");
         for (int i=0; i<serviceElmList.getLength(); i++) {
            try {
               Element serviceElm = (Element)serviceElmList.item(i);

               String providerId = getChildText(serviceElm, "id");
               String serviceId = getChildText(serviceElm, "name");
               String serviceName = getChildText(serviceElm, "description");
               String serviceLanguage = getChildText(serviceElm, "language");
               // A service with no language takes the language of the application's message
               // locale.
               if (serviceLanguage == null || serviceLanguage.length() == 0) {
                  serviceLanguage = Messages.getInstance().getLocale().getLanguage();
               }
               String logoUrl = getChildText(serviceElm, "logo");

               Element informationElm = findChild(serviceElm, "information");
               if (informationElm == null) {
                  throw new Exception("No information element");
               }
               String homeUrl = getChildText(informationElm, "home_page");
               String conditionsUrl = getChildText(informationElm, "conditions_page");
               // The conditions and price list pages are optional and become empty strings. The
               // other texts stay null when absent.
               if (conditionsUrl == null) {
                  conditionsUrl = "";
               }
               String pricelistUrl = getChildText(informationElm, "pricelist_page");
               if (pricelistUrl == null) {
                  pricelistUrl = "";
               }

               Element orderProcessElm = findChild(serviceElm, "order_process");
               if (orderProcessElm == null) {
                  throw new Exception("No order_process element");
               }
               boolean askEmailAsLogin = true;
               // The flag depends only on whether an ask_email_as_login element exists; its
               // content is ignored.
               if (findChild(orderProcessElm, "ask_email_as_login") == null) {
                  askEmailAsLogin = false;
               }
               String signupUrl = getChildText(orderProcessElm, "signup_page");
               String lostPasswordUrl = getChildText(orderProcessElm, "lostpassword_page");
               String orderUrl = getChildText(orderProcessElm, "order_page");

               Element methodsElm = findChild(orderProcessElm, "methods");
               Element createSessionMethodElm =  findChild(methodsElm, "createUploadSession");
               boolean credentialsRequired = true;
               // Login is required unless the attribute is exactly "false". DOM returns an empty
               // string for a missing attribute, so the default stays required. A missing methods
               // or createUploadSession element throws here and drops the whole entry.
               String credentialsRequiredAttribute = createSessionMethodElm.getAttribute("login_required");
               if ("false".equals(credentialsRequiredAttribute)) {
                  credentialsRequired = false;
               }
               String createSessionUrl = getChildText(methodsElm, "createUploadSession");
               String sessionCompletedUrl = getChildText(methodsElm, "uploadSessionCompleted");
               String sessionCancelledUrl = getChildText(methodsElm, "uploadSessionCancelled");

               services.addElement(new LoginSession(providerId, serviceId, serviceName, serviceLanguage, logoUrl, homeUrl, conditionsUrl, pricelistUrl, askEmailAsLogin, signupUrl, lostPasswordUrl, credentialsRequired, createSessionUrl, sessionCompletedUrl, sessionCancelledUrl, orderUrl));
            } catch (Throwable e) {
            }
         }
      } catch (Exception e) {
      }

      return services;
   }

   /**
    * Returns an uploader for the new session. It throws LoginException 2 for status 10, 3 for
    * status 11, and 1 for any other failure, including an unreadable response or an unknown upload
    * type.
    */
   public static LoginResult loginSession(String createSessionUrl, String login, String password) throws LoginException {
      try {
         // Login and password are URL-encoded as UTF-8 before substitution, so spaces or & in them
         // stay part of the value. If encoding fails, the placeholder is left in the URL.
         if (login != null) {
            createSessionUrl = createSessionUrl.replaceAll("%LOGIN%", URLEncoder.encode(login, "UTF-8"));
         }
      } catch (Exception e) {
      }
      try {
         if (password != null) {
            createSessionUrl = createSessionUrl.replaceAll("%PASSWORD%", URLEncoder.encode(password, "UTF-8"));
         }
      } catch (Exception e) {
      }
      Document xmlDocument = XmlHttp.fetchDocument(createSessionUrl);
      if (xmlDocument == null) {
         throw new LoginException(1);
      }
      Element rootElm = xmlDocument.getDocumentElement();
      String statusCode = rootElm.getAttribute("status");
      if (statusCode == null) {
         throw new LoginException(1);
      }
      if (!"0".equals(statusCode)) {
         if ("10".equals(statusCode)) {
            throw new LoginException(2);
         } else if ("11".equals(statusCode)) {
            throw new LoginException(3);
         } else {
            throw new LoginException(1);
         }
      }
      // session_id and upload are looked up anywhere below the root. If either is missing, a
      // runtime exception is thrown rather than a LoginException.
      String sessionId = getText(findChild(rootElm, "session_id"));
      Element uploadParameters = findChild(rootElm, "upload");
      String uploadType = uploadParameters.getAttribute("type");
      if ("ftp".equals(uploadType)) {
         // The FTP port defaults to 21 when no port element is given or its text is not a number.
         int port = getChildInt(uploadParameters, "port", 21);
         String host = getChildText(uploadParameters, "server");
         String ftpLogin = getChildText(uploadParameters, "login");
         String ftpPassword = getChildText(uploadParameters, "password");
         String remoteDir = getChildText(uploadParameters, "path");
         return new FtpUploadSession(sessionId, port, host, remoteDir, ftpLogin, ftpPassword);
      } else if ("http".equals(uploadType)) {
         // For HTTP, the method element's text becomes the URL that HttpUploadSession posts each
         // photo to.
         String method = getChildText(uploadParameters, "method");
         return new HttpUploadSession(sessionId, method);
      } else {
         throw new LoginException(1);
      }
   }

   /**
    * Reports a finished upload. Returns true only for a status-0 response, and false for any fetch
    * or status failure.
    */
   public static boolean completeUploadSession(String sessionCompletedUrl, String login, String password, String sessionId) {
      try {
         if (login != null) {
            sessionCompletedUrl = sessionCompletedUrl.replaceAll("%LOGIN%", URLEncoder.encode(login, "UTF-8"));
         }
      } catch (Exception e) {
      }
      try {
         if (password != null) {
            sessionCompletedUrl = sessionCompletedUrl.replaceAll("%PASSWORD%", URLEncoder.encode(password, "UTF-8"));
         }
      } catch (Exception e) {
      }
      // Unlike login and password, the session id is substituted without URL encoding.
      sessionCompletedUrl = sessionCompletedUrl.replaceAll("%SESSION%", sessionId);
      try {
         Element root;
         Document xmlDocument = XmlHttp.fetchDocument(sessionCompletedUrl);
         if (xmlDocument == null) {
            throw new Exception("Unable to read URL");
         }
         root = xmlDocument.getDocumentElement();
         String statusCode = root.getAttribute("status");
         if (statusCode == null) {
            throw new Exception("No status in result");
         }
         if (!"0".equals(statusCode)) {
            throw new Exception("Status error: " + statusCode);
         }
      } catch (Exception e) {
         return false;
      }
      return true;

   }

   /**
    * Same request flow as completeUploadSession, sent to the cancellation URL.
    */
   public static boolean cancelUploadSession(String sessionCancelledUrl, String login, String password, String sessionId) {
      try {
         if (login != null) {
            sessionCancelledUrl = sessionCancelledUrl.replaceAll("%LOGIN%", URLEncoder.encode(login, "UTF-8"));
         }
      } catch (Exception e) {
      }
      try {
         if (password != null) {
            sessionCancelledUrl = sessionCancelledUrl.replaceAll("%PASSWORD%", URLEncoder.encode(password, "UTF-8"));
         }
      } catch (Exception e) {
      }
      sessionCancelledUrl = sessionCancelledUrl.replaceAll("%SESSION%", sessionId);
      try {
         Element root;
         Document xmlDocument = XmlHttp.fetchDocument(sessionCancelledUrl);
         if (xmlDocument == null) {
            throw new Exception("Unable to read URL");
         }
         root = xmlDocument.getDocumentElement();
         String statusCode = root.getAttribute("status");
         if (statusCode == null) {
            throw new Exception("No status in result");
         }
         if (!"0".equals(statusCode)) {
            throw new Exception("Status error: " + statusCode);
         }
      } catch (Exception e) {
         return false;
      }
      return true;

   }

   /**
    * Returns the first descendant with that tag name in document order, which may sit deeper than
    * a direct child, or null when there is none.
    */
   private static Element findChild(Element parent, String childElementName) {
      NodeList elementList = parent.getElementsByTagName(childElementName);
      if (elementList == null || elementList.getLength() == 0) {
         return null;
      }
      return (Element)elementList.item(0);
   }

   /**
    * Returns the text of the first matching descendant's first child, or null when the element is
    * missing or empty. A first child that is not a text node throws ClassCastException.
    */
   private static String getChildText(Element parent, String childElementName) {
      NodeList elementList = parent.getElementsByTagName(childElementName);
      if (elementList == null || elementList.getLength() == 0) {
         return null;
      }
      Text text = (Text)(elementList.item(0).getFirstChild());
      if (text == null) {
         return null;
      }
      return text.getData();
   }

   /**
    * Text of the element's own first child, or null when it has no children. A parent of null
    * throws.
    */
   private static String getText(Element parent) {
      Text text = (Text)(parent.getFirstChild());
      if (text == null) {
         return null;
      }
      return text.getData();
   }

   /**
    * Parses the first matching element's text as an int. For example, <port>2121</port> gives
    * 2121, while a missing element, an empty element or text such as abc gives the default.
    */
   private static int getChildInt(Element parent, String childElementName, int defaultValue) {
      NodeList elementList = parent.getElementsByTagName(childElementName);
      if (elementList == null || elementList.getLength() == 0) {
         return defaultValue;
      }
      Text text = (Text)(elementList.item(0).getFirstChild());
      int value = defaultValue;
      try {
         value = Integer.parseInt(text.getData());
      } catch (Throwable t) {
      }
      return value;
   }

}
