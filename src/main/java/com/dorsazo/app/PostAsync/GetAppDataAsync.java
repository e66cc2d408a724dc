/*
 * Sends one SOAP request for app settings and copies each recognised setting into static fields of
 * AppData and LuckyGameItem, where other code reads them. doInBackground calls getAppDataConnect
 * with the context and flag given to the constructor. That method builds a URL-encoded transaction
 * and posts it through HttpConnectUtils. It then strips and decodes the SOAP wrapper and walks the
 * TransXML elements with XMLParser. Failure codes and caught exceptions go out as an
 * API_RESPONSE_CODE_FAILED broadcast, and the task's result is either the version text or a code
 * string.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.InfoItem.LuckyGameItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result type is Object, but every value returned is a String from getAppDataConnect.
 */
public class GetAppDataAsync extends AsyncTask<String, Void, Object>{
	private Context mContext;
	/**
	 * When true, the task's result is the version text from the response instead of the result
	 * code. It is set once in the constructor and read in doInBackground.
	 */
	private Boolean getVersionOrNot;
	/**
	 * Keeps the last non-empty T3920 text from a TransXML entry whose code is not 00. It goes into
	 * the failure broadcast, so a failure without T3920 is sent with an empty message.
	 */
	private String errorMsg = "";
	
	/**
	 * Only stores the arguments; no request is sent until the task is executed and doInBackground
	 * runs.
	 */
	public GetAppDataAsync(Context context, boolean getVersion){
		mContext = context;
		getVersionOrNot = getVersion;
	}
	
	/**
	 * With getVersion true it returns the version text, or "" when there is none, which includes a
	 * failure broadcast to a non-null context. With getVersion false it returns the final result
	 * code. A failure with a null context returns "96", and caught exceptions return "-10", "-11",
	 * "-4", "-2" or "-1".
	 */
	private String getAppDataConnect(Context context, boolean getVersion){
		try{
			String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
			// A missing card number becomes "", so the 0200 tag is still sent, just with an empty
			// body.
			if(memberCardNumber == null || memberCardNumber.equals(""))
				memberCardNumber = "";
			// Tags are appended in this fixed order inside one Trans element; time and date are
			// read at the moment of sending.
			String transXML = ConnectData.xmlTag("0100", "0300");
			transXML += ConnectData.xmlTag("0200", memberCardNumber);
			transXML += ConnectData.xmlTag("0300", "920171");
			transXML += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			transXML += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			transXML += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			transXML += ConnectData.xmlTag("4200", "90291319");
			transXML += ConnectData.xmlTag("5509", "A");
			
			//Set SOAP Envelope
			String transData = "";
			transData += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
			transData += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""; 
			transData += " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";
			transData += " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
			transData += "<soap:Body><ChiefPosService xmlns=\"http://payservice.example/\">";
			transData += "<receiveData>";
			// The whole Trans block is URL-encoded, so its angle brackets travel as %3C and %3E
			// text inside receiveData rather than as nested XML elements.
			transData += URLEncoder.encode("<Trans>"+transXML+"</Trans>", "utf-8");
			transData += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			//Post SOAP Envelope and get response
			String response = HttpConnectUtils.HttpConnectAddSoap(transData);
			// The wrapper is removed by exact text match. If the server's envelope differs in
			// attribute order or spacing, it stays in the string and reaches the decoder and the
			// parser.
			response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
			response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Decoding turns %xx escapes and '+' into characters. A malformed escape throws
			// IllegalArgumentException, which ends up in the generic catch as "-1".
			response = URLDecoder.decode(response, "utf-8");
			//Get Response Result
			
			XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response);
            NodeList nl = doc.getElementsByTagName("TransXML");
            String newVersion = "";
            // Starts as "96", so a response with no TransXML element at all is treated as a
            // failure and broadcast with code 96.
            String returnCode = "96";
            // Each TransXML entry overwrites returnCode, so when there are several, the last one
            // decides the outcome.
            for (int i = 0; i < nl.getLength(); i++) {
            	Element e1 = (Element) nl.item(i);
            	String resultCode = parser.getValue(e1, "T3900");
            	if(resultCode != null && resultCode.equals("00")){
		            //New version
		            NodeList nl_70 = doc.getElementsByTagName("T5588");
		            if(nl_70.getLength()>0){
		            	for(int k70=0; k70<nl_70.getLength(); k70++){
		        			newVersion = parser.getChildValue(e1, "T558899", k70);
		        		}
		            }
		            
		            //App parameters
		            NodeList nl_80 = doc.getElementsByTagName("T5595");
		            if(nl_80.getLength()>0){
		            	for(int k80=0; k80<nl_80.getLength(); k80++){
		        			Element e2 = (Element) nl_80.item(k80);
		        			String u_key = parser.getValue(e2, "T559502");
		        			// A missing key becomes "", which matches no branch, so that element
		        			// is ignored instead of causing a NullPointerException.
		        			if(u_key == null)
		        				u_key = "";
		        			
		        			if(u_key.equals("APP01")){
		        				String totalTime = parser.getValue(e2, "T559503");
		        				if(totalTime == null || totalTime.equals(""))
		        					AppData.app01 = 0;
		        				else
		        					AppData.app01 = Integer.parseInt(totalTime)*60*1000;
		        			} else if(u_key.equals("APP02")){
		        				String totalPlayCount = parser.getValue(e2, "T559503");
		        				String startDate = parser.getValue(e2, "T559504");
		        				String endDate = parser.getValue(e2, "T559505");
		        				// Only null is replaced by "0". An empty string reaches
		        				// Integer.valueOf and throws NumberFormatException, giving "-1"
		        				// after any earlier settings were already stored.
		        				if(totalPlayCount == null)
		        					totalPlayCount = "0";
		        				if(startDate == null)
		        					startDate = "0";
		        				if(endDate == null)
		        					endDate = "0";
		        				
		        				LuckyGameItem.setTotalPlayCount(Integer.valueOf(totalPlayCount));
		        				LuckyGameItem.setStartDate(Integer.valueOf(startDate));
		        				LuckyGameItem.setEndDate(Integer.valueOf(endDate));
		        			} else if(u_key.equals("APP03")){
		        				String mallLink = parser.getValue(e2, "T559503");
		        				if(mallLink == null)
		        					mallLink = "";
		        				AppData.app03 = mallLink;
		        			} else if(u_key.equals("APP04")){
		        				String qrcode_url = parser.getValue(e2, "T559503");
		        				if(qrcode_url == null)
		        					qrcode_url = "";
		        				AppData.app04 = qrcode_url;
		        			}  else if(u_key.equals("APP05")){
		        				// Collects the non-empty T559503 child values of this entry, one
		        				// index per T559503 element in the document. The whole response
		        				// was already decoded once, so any remaining %26 becomes &, while
		        				// other escapes stay as they are. The list replaces app05 even
		        				// when it is empty.
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan.replace("%26", "&"));
		        					}
		        				}
		        				AppData.app05 = planList;
		        			} else if(u_key.equals("APP06")){
		        				String timeleftprevent = parser.getValue(e2, "T559503");
		        				if(timeleftprevent == null)
		        					timeleftprevent = "";
		        				AppData.app06 = timeleftprevent;
		        			}else if(u_key.equals("APP07")){
		        				String createAccountValue = parser.getValue(e2, "T559503");
		        				if(createAccountValue == null)
		        					createAccountValue = "";
		        				AppData.app07 = createAccountValue;
		        			} else if(u_key.equals("APP08")){
		        				String completeLinkValue = parser.getValue(e2, "T559503");
		        				if(completeLinkValue == null)
		        					completeLinkValue = "";
		        				AppData.app08 = completeLinkValue;
		        			} else if(u_key.equals("APP09")){
		        				String staffPwdCloseValue = parser.getValue(e2, "T559503");
		        				if(staffPwdCloseValue == null)
		        					staffPwdCloseValue = "";
		        				AppData.app09 = staffPwdCloseValue;
		        			} else if(u_key.equals("APP10")){
		        				String storeURLValue = parser.getValue(e2, "T559503");
		        				if(storeURLValue == null)
		        					storeURLValue = "";
		        				AppData.app10 = storeURLValue;
		        			} else if(u_key.equals("APP11")){
		        				String videoURLValue = parser.getValue(e2, "T559503");
		        				if(videoURLValue == null)
		        					videoURLValue = "";
		        				AppData.app11 = videoURLValue;
		        			} else if(u_key.equals("APP15")){
		        				String campaignLinkValue = parser.getValue(e2, "T559503");
		        				if(campaignLinkValue == null)
		        					campaignLinkValue = "";
		        				AppData.app15 = campaignLinkValue;
		        			} else if(u_key.equals("APP33")){
		        				// Same collection as APP05, but entries are stored without the %26
		        				// replacement.
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan);
		        					}
		        				}
		        				AppData.app33 = planList;
		        			} else if(u_key.equals("APP34")){
		        				String nowTimeSpace = parser.getValue(e2, "T559503");
		        				// Seconds are converted to milliseconds, e.g. "30" gives 30000. An
		        				// empty, zero or negative value leaves the previous app34
		        				// untouched, unlike APP36, which resets.
		        				if(nowTimeSpace != null && !nowTimeSpace.equals("")){
		        					if(Integer.parseInt(nowTimeSpace)*1000 > 0)
		        						AppData.app34 = Integer.parseInt(nowTimeSpace)*1000;
		        				}
		        			} else if(u_key.equals("APP35")){
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan.replace("%26", "&"));
		        					}
		        				}
		        				AppData.app35 = planList;
		        			}  else if(u_key.equals("APP36")){
		        				String parameterName = parser.getValue(e2, "T559503");
		        				// Resetting to 0 first means a missing or non-positive value ends
		        				// as 0; "7" gives 7.
		        				AppData.app36 = 0;
		        				if(parameterName != null && !parameterName.equals("")){
		        					if(Integer.parseInt(parameterName) > 0)
		        						AppData.app36 = Integer.parseInt(parameterName);
		        				}
		        			} else if(u_key.equals("APP37")){
		        				String playerParameterValue = parser.getValue(e2, "T559503");
		        				if(playerParameterValue == null)
		        					playerParameterValue = "";
		        				AppData.app37 = playerParameterValue;
		        			} else if(u_key.equals("APP38")){
		        				String powerCallStaffValue = parser.getValue(e2, "T559503");
		        				if(powerCallStaffValue == null)
		        					powerCallStaffValue = "";
		        				AppData.app38 = powerCallStaffValue;
		        			} else if(u_key.equals("APP39")){
		        				String powerPlayValue = parser.getValue(e2, "T559503");
		        				if(powerPlayValue == null)
		        					powerPlayValue = "";
		        				AppData.app39 = powerPlayValue;
		        			} else if(u_key.equals("APP40")){
		        				String showMsgValue = parser.getValue(e2, "T559503");
		        				if(showMsgValue == null)
		        					showMsgValue = "";
		        				AppData.app40 = showMsgValue;
		        			} else if(u_key.equals("APP41")){
		        				String showErrorMsgValue = parser.getValue(e2, "T559503");
		        				if(showErrorMsgValue == null)
		        					showErrorMsgValue = "";
		        				AppData.app41 = showErrorMsgValue;
		        			} else if(u_key.equals("APP42")){
		        				String neverReadErrMsgValue = parser.getValue(e2, "T559503");
		        				if(neverReadErrMsgValue == null)
		        					neverReadErrMsgValue = "";
		        				AppData.app42 = neverReadErrMsgValue;
		        			} else if(u_key.equals("APP43")){
		        				String rePlayNoMsgValue = parser.getValue(e2, "T559503");
		        				if(rePlayNoMsgValue == null)
		        					rePlayNoMsgValue = "";
		        				AppData.app43 = rePlayNoMsgValue;
		        			} else if(u_key.equals("APP44")){
		        				// Same collection as APP33: non-empty entries are kept without the
		        				// %26 replacement.
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan);
		        					}
		        				}
		        				AppData.app44 = planList;
		        			}  else if(u_key.equals("APP45")){
		        				String cutSpeedLanguage = parser.getValue(e2, "T559503");
		        				// Same rule as APP36: reset to 0, then the value is kept only if
		        				// it parses above zero.
		        				AppData.app45 = 0;
		        				if(cutSpeedLanguage != null && !cutSpeedLanguage.equals("")){
		        					if(Integer.parseInt(cutSpeedLanguage) > 0)
		        						AppData.app45 = Integer.parseInt(cutSpeedLanguage);
		        				}
		        			} else if(u_key.equals("APP46")){
		        				String closeWifiValue = parser.getValue(e2, "T559503");
		        				if(closeWifiValue == null)
		        					closeWifiValue = "";
		        				AppData.app46 = closeWifiValue;
		        			} else if(u_key.equals("APP47")){
		        				// APP47, APP48 and APP49 each build their own list the same way as
		        				// APP05, including the %26 replacement.
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan.replace("%26", "&"));
		        					}
		        				}
		        				AppData.app47 = planList;
		        			} else if(u_key.equals("APP48")){
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan.replace("%26", "&"));
		        					}
		        				}
		        				AppData.app48 = planList;
		        			} else if(u_key.equals("APP49")){
		        				NodeList checkNodes = doc.getElementsByTagName("T559503");
		        				ArrayList<String> planList = new ArrayList<String>();
		        				if(checkNodes.getLength()>0){
		        					for(int j=0; j<checkNodes.getLength(); j++){
		        						String plan = parser.getChildValue(e2, "T559503", j);
		        						if(plan != null && !plan.equals(""))
		        							planList.add(plan.replace("%26", "&"));
		        					}
		        				}
		        				AppData.app49 = planList;
		        			} else if(u_key.equals("APP50")){
		        				String phoneCallValue = parser.getValue(e2, "T559503");
		        				if(phoneCallValue == null)
		        					phoneCallValue = "";
		        				AppData.app50 = phoneCallValue;
		        			} else if(u_key.equals("APP51")){
		        				String campaignPageValue = parser.getValue(e2, "T559503");
		        				if(campaignPageValue == null)
		        					campaignPageValue = "";
		        				AppData.app51 = campaignPageValue;
		        			} else if(u_key.equals("APP52")){
		        				String isFullValue = parser.getValue(e2, "T559503");
		        				if(isFullValue == null)
		        					isFullValue = "";
		        				AppData.app52 = isFullValue;
		        			} else if(u_key.equals("APP53")){
		        				String checkQrcodeRepeatValue = parser.getValue(e2, "T559503");
		        				if(checkQrcodeRepeatValue == null)
		        					checkQrcodeRepeatValue = "";
		        				AppData.app53 = checkQrcodeRepeatValue;
		        			} else if(u_key.equals("APP54")){
		        				String isLinkServiceNumberValue = parser.getValue(e2, "T559503");
		        				if(isLinkServiceNumberValue == null)
		        					isLinkServiceNumberValue = "";
		        				AppData.app54 = isLinkServiceNumberValue;
		        			} else if(u_key.equals("APP55")){
		        				String isLinkFixPhoneValue = parser.getValue(e2, "T559503");
		        				if(isLinkFixPhoneValue == null)
		        					isLinkFixPhoneValue = "";
		        				AppData.app55 = isLinkFixPhoneValue;
		        			} else if(u_key.equals("APP56")){
		        				String isLinkLineValue = parser.getValue(e2, "T559503");
		        				if(isLinkLineValue == null)
		        					isLinkLineValue = "";
		        				AppData.app56 = isLinkLineValue;
		        			} else if(u_key.equals("APP57")){
		        				String isLinkFaceValue = parser.getValue(e2, "T559503");
		        				if(isLinkFaceValue == null)
		        					isLinkFaceValue = "";
		        				AppData.app57 = isLinkFaceValue;
		        			} else if(u_key.equals("APP58")){
		        				String isLinkWeiboValue = parser.getValue(e2, "T559503");
		        				if(isLinkWeiboValue == null)
		        					isLinkWeiboValue = "";
		        				AppData.app58 = isLinkWeiboValue;
		        			} else if(u_key.equals("APP59")){
		        				String isLinkQqValue = parser.getValue(e2, "T559503");
		        				if(isLinkQqValue == null)
		        					isLinkQqValue = "";
		        				AppData.app59 = isLinkQqValue;
		        			} else if(u_key.equals("APP60")){
		        				String isGetFacebookInfoValue = parser.getValue(e2, "T559503");
		        				if(isGetFacebookInfoValue == null)
		        					isGetFacebookInfoValue = "";
		        				AppData.app60 = isGetFacebookInfoValue;
		        			} else if(u_key.equals("APP61")){
		        				String nowTimeSpace = parser.getValue(e2, "T559503");
		        				// There is no positivity check here: "3" gives 3000, "0" gives 0
		        				// and "-2" gives -2000.
		        				if(nowTimeSpace == null || nowTimeSpace.equals(""))
		        					AppData.app61 = 0;
		        				else{
		        					AppData.app61 = Integer.parseInt(nowTimeSpace)*1000;
		        				}
		        			} else if(u_key.equals("APP62")){
		        				String isGoneAfterWInValue = parser.getValue(e2, "T559503");
		        				if(isGoneAfterWInValue == null)
		        					isGoneAfterWInValue = "";
		        				AppData.app62 = isGoneAfterWInValue;
		        			} else if(u_key.equals("APP63")){
		        				String lowerLimitCountValue = parser.getValue(e2, "T559503");
		        				if(lowerLimitCountValue == null)
		        					lowerLimitCountValue = "";
		        				AppData.app63 = lowerLimitCountValue;
		        			} else if(u_key.equals("APP64")){
		        				String sizeCountValue = parser.getValue(e2, "T559503");
		        				// Parsed as a float and kept only if above zero, e.g. "1.5" gives
		        				// 1.5f; otherwise it stays at the 0f set here.
		        				AppData.app64 = 0f;
		        				if(sizeCountValue != null && !sizeCountValue.equals("")){
		        					if(Float.parseFloat(sizeCountValue) > 0f)
		        						AppData.app64 = Float.parseFloat(sizeCountValue);
		        				}
		        			} else if(u_key.equals("APP65")){
		        				String frameCountValue = parser.getValue(e2, "T559503");
		        				// Same float rule as APP64.
		        				AppData.app65 = 0f;
		        				if(frameCountValue != null && !frameCountValue.equals("")){
		        					if(Float.parseFloat(frameCountValue) > 0f)
		        						AppData.app65 = Float.parseFloat(frameCountValue);
		        				}
		        			} else if(u_key.equals("APP66")){
		        				String luckyStartDateValue = parser.getValue(e2, "T559503");
		        				if(luckyStartDateValue == null)
		        					luckyStartDateValue = "";
		        				AppData.app66 = luckyStartDateValue;
		        			} else if(u_key.equals("APP67")){
		        				String isUploadImageValue = parser.getValue(e2, "T559503");
		        				if(isUploadImageValue == null)
		        					isUploadImageValue = "";
		        				AppData.app67 = isUploadImageValue;
		        			} else if(u_key.equals("APP68")){
		        				String isRedDotValue = parser.getValue(e2, "T559503");
		        				if(isRedDotValue == null)
		        					isRedDotValue = "";
		        				AppData.app68 = isRedDotValue;
		        			}else if(u_key.equals("APP69")){
		        				String isOkFocusValue = parser.getValue(e2, "T559503");
		        				if(isOkFocusValue == null)
		        					isOkFocusValue = "";
		        				AppData.app69 = isOkFocusValue;
		        			}else if(u_key.equals("APP70")){
		        				String canClickDialog = parser.getValue(e2, "T559503");
		        				if(canClickDialog == null)
		        					canClickDialog = "";
		        				AppData.app70 = canClickDialog;
		        			}else if(u_key.equals("APP71")){
		        				String isFacebookUseNickName = parser.getValue(e2, "T559503");
		        				if(isFacebookUseNickName == null)
		        					isFacebookUseNickName = "";
		        				AppData.app71 = isFacebookUseNickName;
		        			}
		        		}
		        	}
		            // Only reached when resultCode is "00", so a successful entry sets returnCode
		            // to "00".
		            returnCode = resultCode;
            	} else {
            		// A missing or empty code falls back to "96", so a failed entry never leaves
            		// returnCode empty.
            		if(resultCode != null && !resultCode.equals(""))
            			returnCode = resultCode;
            		else
            			returnCode = "96";
            		String errorMsg1 = parser.getValue(e1, "T3920");
            		if(errorMsg1 != null && !errorMsg1.equals(""))
            			errorMsg = errorMsg1;
            	}
            }
            
            // Any final code other than 00 goes to receivers of API_RESPONSE_CODE_FAILED with the
            // code and errorMsg.
            if(!returnCode.equals("00")){
            	Intent intent = new Intent();
	            intent.setAction("API_RESPONSE_CODE_FAILED");
	            intent.putExtra("ApiResponseCode", returnCode);
	            intent.putExtra("ApiResponseErrorMsg", errorMsg);
	            // With no context, the method returns the literal "96" whatever the real code was,
	            // even when getVersion is true.
	            if(context != null)
	            	context.sendBroadcast(intent);
	            else
	            	return "96";
            }
            
            // After a failure broadcast, execution continues here. newVersion is only filled on
            // success, so a failed version request returns "".
            if(getVersion){
            	if(newVersion != null && !newVersion.equals(""))
            		return newVersion;
            	else
            		return "";
            }
            // With getVersion false, this is the code of the last TransXML entry, "00" on success.
            return returnCode;
		}catch (ClientProtocolException e) {
            e.printStackTrace();
            // Every catch block sends a fixed code, with the same code repeated in parentheses in
            // the message. The method then returns that code whether or not a context exists.
            Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(intent);
			else
				return "-10";
			
			return "-10";
        }catch (SocketTimeoutException e) {
            // A read or connect timeout from the HTTP call is reported as "-11".
            e.printStackTrace();
            Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(intent);
			else
				return "-11";
			
			return "-11";
        }catch (IOException e) {
            // Any other I/O failure, including UnsupportedEncodingException from the encoder or
            // decoder, is reported as "-4".
            e.printStackTrace();
            Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(intent);
			else
				return "-4";
			
			return "-4";
        }catch (NullPointerException e) {
            // Any null dereference in the try lands here as "-2", for example a null response
            // reaching response.replace.
            e.printStackTrace();
            Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(intent);
			else
				return "-2";
			
			return "-2";
        }catch (Exception e) {
            // Catches what is left, such as NumberFormatException from the numeric settings.
            // Settings stored before the failure stay in AppData.
            e.printStackTrace();
            Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(intent);
			else
				return "-1";
			
			return "-1";
		}
	}
	
	@Override
	public Object doInBackground(String... params) {
		// Runs on the AsyncTask worker thread, so the static AppData and LuckyGameItem fields are
		// written off the main thread. The params array is ignored.
		return getAppDataConnect(mContext, getVersionOrNot);
	}

}
