/*
 * Sends analytics data to a SOAP 1.2 web service using ksoap2. postEvents and save build nested
 * SoapObject trees from events or actions, while ping sends an empty request. Each one hands its
 * tree and an action URI to callRequest. callRequest wraps the tree in an envelope with
 * WS-Addressing headers from setupHeader and posts it to serviceUrl. If a result property name is
 * given, it returns that property's text in a Response; transport and XML parse errors come back
 * as an error Response.
 */
package comTest.example.mobile.analytics.http;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class EventServiceClient {

  private static final String METHOD_PING = "Ping";
  private static final String METHOD_POST_EVENTS = "PostEvents";
  private static final String METHOD_SAVE = "Save";
  private static final String CONSTITUENT_NAMESPACE =
      "http://schemas.datacontract.org/2004/07/Cymedex.Operations.Constituent";
  private static final String EVENT_SERVICE_DATA_CONTRACT_NAMESPACE =
      "http://schemas.datacontract.org/2004/07/Cymedex.Operations.Network.EventService";
  private static final String CYMEDEX_NAMESPACE_2013_01 =
      "http://services.analytics.example/2013/01";
  private static final String CYMEDEX_NAMESPACE_2012_08 =
      "http://services.analytics.example/2012/08";
  private static final String NS_ADDRESSING = "http://www.w3.org/2005/08/addressing";
  /**
   * This field is public and not final, but serviceUrl copies it when a client is constructed. A
   * change therefore affects only clients created afterwards.
   */
  public static String DEFAULT_SERVICE_URL = 
      "https://services.dev.analytics.example/Operations/Network/EventService/EventService.svc";
  private static final String ACTION_POST_EVENTS = 
	      "http://services.analytics.example/2012/08/IEventService/PostEvents";
  private static final String ACTION_PING = 
	      "http://services.analytics.example/2011/08/IService/Ping";
  private static final String ACTION_SAVE = 
	      "http://services.analytics.example/2012/08/IEventService/Save";
  private final String serviceUrl = DEFAULT_SERVICE_URL;
  
  
  /**
   * Returns null when resultProperty is null or empty, even if the call succeeded; otherwise it
   * returns the named property as text. IOException and XmlPullParserException become
   * Response(message, true), and any other exception passes through to the caller.
   */
  private Response callRequest(SoapObject request, String operation, String resultProperty) {
    HttpTransportSE soapTransport = null;
    Response r;
    try {
      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
      // dotNet adjusts namespace handling for a .NET service, and implicitTypes leaves out
      // xsi:type attributes on the written values.
      envelope.dotNet = true;
      envelope.implicitTypes = true;
      // The Action header carries the same operation URI passed to call, and the To header carries
      // the URL the transport posts to.
      envelope.headerOut = setupHeader(operation,serviceUrl);
      envelope.setOutputSoapObject(request);
      // Registering MarshalDate lets Date values, such as the Time set in postEvents, be written
      // as XML date-time text.
      new MarshalDate().register(envelope);

      soapTransport = new HttpTransportSE(serviceUrl);
      soapTransport.debug = true;
      
      soapTransport.call(operation, envelope);
      SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

      if (resultProperty == null || resultProperty.isEmpty()) {
        return null;
      }else{
    	  r = new Response(resultsRequestSOAP.getPropertyAsString(resultProperty));
      }
      
      
      
    } catch (IOException e) {
      return new Response(e.toString(), true);
    } catch (XmlPullParserException e) {
      return new Response(e.toString(), true);
    }
    return r;
  }

  // Builds the WS-Addressing headers (Action, MessageID, ReplyTo, To)
  private Element[] setupHeader(String requestMethod, String toAddress) {
    Element[] header = new Element[4];
    try{
      header[0] = new Element().createElement(NS_ADDRESSING, "Action");
      header[0].addChild(Element.TEXT, requestMethod);
      // mustUnderstand="1" in the SOAP 1.2 envelope namespace requires the receiver to process the
      // Action header.
      header[0].setAttribute("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand", "1");

      header[1] = new Element().createElement(NS_ADDRESSING, "MessageID");
      header[1].addChild(Element.TEXT, "urn:uuid:" + UUID.randomUUID());

      header[2] = new Element().createElement(NS_ADDRESSING, "ReplyTo");
      Element address = new Element().createElement(NS_ADDRESSING, "Address");
      address.addChild(Element.TEXT, "http://www.w3.org/2005/08/addressing/anonymous");
      header[2].addChild(Element.ELEMENT, address);

      header[3] = new Element().createElement(NS_ADDRESSING, "To");
      header[3].addChild(Element.TEXT, toAddress);
    }catch (Exception e){
      return new Element[4];
    }

    return header;
  }

  /**
   * Sends every event in one PostEventsRequest, with Source always set to a fixed string instead
   * of the event's Source field. Any exception, such as a null list or null Data map, is caught
   * and dropped, and the call's result is not used.
   */
  public void postEvents(List<Event> events){
    try{
      SoapObject request = new SoapObject(CYMEDEX_NAMESPACE_2012_08,"PostEventsRequest");
      SoapObject eventsObject = new SoapObject(CYMEDEX_NAMESPACE_2012_08,"Events");

      // Each event gets its children in the order Data, Name, Source, Time, and that fixes their
      // order in the XML.
      for (Event anEvent : events) {
        SoapObject event = new SoapObject(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE, "PostEventsRequest.Event");
        SoapObject data = new SoapObject(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE, "Data");

        // Each map entry becomes one NameValuePair, in the map's iteration order; an empty map
        // produces an empty Data element.
        for (String aKey : anEvent.Data.keySet()) {
          SoapObject pairs = new SoapObject(CONSTITUENT_NAMESPACE,"NameValuePair");
          PropertyInfo name = new PropertyInfo();
          name.setNamespace(CONSTITUENT_NAMESPACE);
          name.setName("Name");
          name.setValue(aKey);
          name.setType(String.class);

          pairs.addProperty(name);

          PropertyInfo value = new PropertyInfo();
          value.setNamespace(CONSTITUENT_NAMESPACE);
          value.setName("Value");
          value.setValue(anEvent.Data.get(aKey));
          value.setType(String.class);

          pairs.addProperty(value);

          data.addSoapObject(pairs);
        }


        event.addSoapObject(data);

        PropertyInfo namePI = new PropertyInfo();
        namePI.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
        namePI.setName("Name");
        namePI.setValue(anEvent.Name);
        namePI.setType(String.class);

        event.addProperty(namePI);
        
        PropertyInfo sourcePI = new PropertyInfo();
        sourcePI.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
        sourcePI.setName("Source");
        sourcePI.setValue("KsoapClient");
        sourcePI.setType(String.class);

        event.addProperty(sourcePI);
        

        PropertyInfo timePropInfo = new PropertyInfo();
        timePropInfo.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
        timePropInfo.setName("Time");
        timePropInfo.setType(Date.class);
        timePropInfo.setValue(anEvent.Time);

        event.addProperty(timePropInfo);
         
        eventsObject.addSoapObject(event);
      }

      request.addSoapObject(eventsObject);

      callRequest(request, ACTION_POST_EVENTS, null);
    }catch(Exception e){
  
    }

    return;
  }
  
  /**
   * Returns the PingResult text on success. It returns null when callRequest reports an error or
   * gives no response, and "" when any other exception escapes. Its request namespace and action
   * URI use a different versioned namespace from the other operations.
   */
  public String ping(){
	    Response response;
	    try {
	    	String Message = null;
			SoapObject request = new SoapObject("http://services.analytics.example/2011/08","Ping");
			response = callRequest(request,ACTION_PING,"PingResult");
			if (response != null && !response.isError()){
				Message = response.getResponse();
			}
			return Message;					
	    } 
	    catch (Exception e) {
	    	return "";
	    }

  }
  
  /**
   * Builds a SaveRequest holding an Actions list. Each action has a Name and a Parameters list of
   * NameTypeValue entries, written in the order Name, Value, Type. A null list sends a SaveRequest
   * with no Actions element. Exceptions are caught and dropped, and the response is not used.
   */
  public void save(List<Action> actions){
	  Response response = null;
	    try {
	    	SoapObject saveRequest=new SoapObject(CYMEDEX_NAMESPACE_2013_01,"SaveRequest");
	    	if (actions != null){
	    		SoapObject action=new SoapObject(CYMEDEX_NAMESPACE_2012_08,"Actions");
	    		for (Action oneAction : actions){
		    		SoapObject actionDetail = new SoapObject(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE, "Action");

		    		PropertyInfo actionDetailNameProperty = new PropertyInfo();
		    		actionDetailNameProperty.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
		    		actionDetailNameProperty.setName("Name");
		    		actionDetailNameProperty.setType(String.class);
		    		actionDetailNameProperty.setValue(oneAction.getName());
		    		actionDetail.addProperty(actionDetailNameProperty);
		    		
		    		SoapObject parameter = new SoapObject(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE, "Parameters");
		    		for (NameTypeValue parm : oneAction.getParameters()){
		    		
			    		SoapObject nameTypeValue = new SoapObject(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE, "NameTypeValue");
			    		PropertyInfo parmNameProperty = new PropertyInfo();
			    		parmNameProperty.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
			    		parmNameProperty.setName("Name");
			    		parmNameProperty.setType(String.class);
			    		parmNameProperty.setValue(parm.getName());
			    		nameTypeValue.addProperty(parmNameProperty);
			    		
			    		PropertyInfo parmValueProperty = new PropertyInfo();
			    		parmValueProperty.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
			    		parmValueProperty.setName("Value");
			    		parmValueProperty.setType(String.class);
			    		parmValueProperty.setValue(parm.getValue());
			    		nameTypeValue.addProperty(parmValueProperty);

			    		PropertyInfo parmTypeProperty = new PropertyInfo();
			    		parmTypeProperty.setNamespace(EVENT_SERVICE_DATA_CONTRACT_NAMESPACE);
		    			parmTypeProperty.setName("Type");
		    			parmTypeProperty.setType(String.class);
		    			parmTypeProperty.setValue(parm.getType());
		    			nameTypeValue.addProperty(parmTypeProperty);
		    		
		    		
		    			parameter.addSoapObject(nameTypeValue);
		    		}
		    		actionDetail.addSoapObject(parameter);
	            
	            action.addSoapObject(actionDetail);
		    		
	    		}
	    		saveRequest.addSoapObject(action);
		    
	    	}
			
			response = callRequest(saveRequest,ACTION_SAVE,null);
    	}
		catch (Exception e) {
	    }
  }
  
  /**
   * Holds either the result text or an error message. The error flag is false unless it is set
   * through the two-argument constructor.
   */
  public static class Response {
	  private String response;
	  private boolean error;

	  public Response(String response) {
	    this.response = response;
	  }

	  public Response(String response, boolean error) {
	    this.response = response;
	    this.error = error;
	  }

	  public String getResponse() {
	    return response;
	  }

	  public boolean isError() {
	    return error;
	  }
	}
  
}
