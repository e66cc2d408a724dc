/*
 * Fetches the member's current parking records from the remote SOAP service on a background thread
 * and returns them as the task result, a list of ParkingInfoItem objects. parkingCarInfoConnect
 * builds a query from the card number and login password, wraps it URL-encoded in a SOAP envelope,
 * posts it, strips and decodes the reply, and walks each TransXML element. On code "00" it turns
 * each indexed T4212 record into an item. Otherwise it broadcasts API_RESPONSE_CODE_FAILED with
 * the code and error text. Exceptions broadcast a failure with a negative code and yield null, so
 * callers get either a list, possibly empty, or null; success sends no broadcast here.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.ParkingInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParkingCarInfoAsync extends AsyncTask<String, Void, ArrayList<ParkingInfoItem>> {
	
	private Context mContext;
	private String cardNumber;
	private String logonPassword;
	/**
	 * Holds T3900 from the last TransXML element and stays null if there is none, in which case
	 * the check after the loop throws and the NullPointerException handler reports -2.
	 */
	private String responseCode;
	/**
	 * Replaced only by a non-empty T3920 value; it goes into the failure broadcast as it stands,
	 * empty if the reply has none.
	 */
	private String errorMsg = "";

	public ParkingCarInfoAsync(Context context, String cardNumber, String logonPassword) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
	}

	private ArrayList<ParkingInfoItem> parkingCarInfoConnect(Context context, String cardNumber, String logonPassword) {
		try {
			/****串接資訊*****/
			String msgCode = ConnectData.xmlTag("0100", "0100");
			msgCode += ConnectData.xmlTag("0200", cardNumber);
			msgCode += ConnectData.xmlTag("0232", logonPassword);

			msgCode += ConnectData.xmlTag("0300", "274100");
			msgCode += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			msgCode += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			msgCode += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			msgCode += ConnectData.xmlTag("4200", "90291319");
			msgCode += ConnectData.xmlTag("5509", "A");
			/****串接資訊結束*****/

			msgCode = "<Trans>" + msgCode + "</Trans>";
			// URL-encoding keeps the inner XML from being read as markup inside receiveData;
			// "<Trans>" becomes "%3CTrans%3E".
			String encodMsgCode = URLEncoder.encode(msgCode, "utf-8");
			XMLParser xmlParser = new XMLParser();
			
			/****送Http請求*****/
			String httpRequestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + encodMsgCode + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			String httpResponseData = HttpConnectUtils.HttpConnectAddSoap(httpRequestData);
			
			/****解析回傳結果*****/
			httpResponseData = httpResponseData.replace(
							"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>",
							"");
			// Stripping works only on an exact textual match of the envelope prefix and suffix;
			// the decoded remainder is what getDomElement parses.
			httpResponseData = httpResponseData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
							"");
			httpResponseData = URLDecoder.decode(httpResponseData, "utf-8");
			Document doc = xmlParser.getDomElement(httpResponseData);
			NodeList nodeList = doc.getElementsByTagName("TransXML");
			
			// The reply timestamp T1206 is shared: every item built from the same TransXML element
			// gets this one value as its last update time.
			String transDate = "";
			// Stays empty when the code is not "00" or no T4212 records exist, and is still
			// returned in those cases.
			ArrayList<ParkingInfoItem> resultList = new ArrayList<ParkingInfoItem>();

			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Element elementData = (Element) nodeList.item(i);
				this.responseCode = xmlParser.getValue(elementData, "T3900");
				
				transDate = xmlParser.getValue(elementData, "T1206");
				
				if(this.responseCode != null && this.responseCode.equals("00"))
				{
					// The record count is taken from all T4212 elements in the whole document,
					// while each field is read from the current TransXML element at index j.
					NodeList nodeList1 = doc.getElementsByTagName("T4212");
				
					//nodeList1.getLength() -> 個數
					if(nodeList1.getLength() > 0)
					{
						for(int j=0; j<nodeList1.getLength(); j++)
						{
							ParkingInfoItem mParkingInfoItem = new ParkingInfoItem();
							
							// Every field of item j is read with the same index j, so one item
							// gathers the j-th value of each tag.
							String parkingLotName = xmlParser.getChildValue(elementData, "T421201", j);
							String townLotArea = xmlParser.getChildValue(elementData, "T421202", j);
							String pileLevel = xmlParser.getChildValue(elementData, "T421203", j);
							String pileName = xmlParser.getChildValue(elementData, "T421204", j);
							
							parkingLotName = StringCheck.checkStringNotNull(parkingLotName);
							townLotArea = StringCheck.checkStringNotNull(townLotArea);
							pileLevel = StringCheck.checkStringNotNull(pileLevel);
							pileName = StringCheck.checkStringNotNull(pileName);
							
							mParkingInfoItem.setT421201(parkingLotName);
							mParkingInfoItem.setT421202(townLotArea);
							mParkingInfoItem.setT421203(pileLevel);
							mParkingInfoItem.setT421204(pileName);
							
							String carInDate = xmlParser.getChildValue(elementData, "T421205", j);
							// Numeric fields become "0" when missing or empty and otherwise go
							// through StringParser.formatTheNumber; text fields go through
							// checkStringNotNull instead.
							carInDate = (carInDate != null && !carInDate.equals("")) ? StringParser.formatTheNumber(carInDate) : "0";
							mParkingInfoItem.setT421205(carInDate);
							
							String carInTime = xmlParser.getChildValue(elementData, "T421206", j);
							carInTime = (carInTime != null && !carInTime.equals("")) ? StringParser.formatTheNumber(carInTime) : "0";
							mParkingInfoItem.setT421206(carInTime);
							
							String parkingLotID = xmlParser.getChildValue(elementData, "T421207", j);
							parkingLotID = StringCheck.checkStringNotNull(parkingLotID);
							mParkingInfoItem.setT421207(parkingLotID);
							
							String parkingFreeReduce = xmlParser.getChildValue(elementData, "T421208", j);
							parkingFreeReduce = (parkingFreeReduce != null && !parkingFreeReduce.equals("")) ? StringParser.formatTheNumber(parkingFreeReduce) : "0";
							mParkingInfoItem.setT421208(parkingFreeReduce);
							
							String currentTotalMoney = xmlParser.getChildValue(elementData, "T421209", j);
							currentTotalMoney = (currentTotalMoney != null && !currentTotalMoney.equals("")) ? StringParser.formatTheNumber(currentTotalMoney) : "0";
							mParkingInfoItem.setT421209(currentTotalMoney);
							
							String totalMoney = xmlParser.getChildValue(elementData, "T421210", j);
							totalMoney = (totalMoney != null && !totalMoney.equals("")) ? StringParser.formatTheNumber(totalMoney) : "0";
							mParkingInfoItem.setT421210(totalMoney);
							
							String parkingSpace = xmlParser.getChildValue(elementData, "T421211", j);
							String parkingSpaceStatus = xmlParser.getChildValue(elementData, "T421212", j);
							// Latitude and longitude come from tags T421214 and T421224, which are
							// not consecutive with the others.
							String parkingLatitude = xmlParser.getChildValue(elementData, "T421214", j);
							String parkingLongitude = xmlParser.getChildValue(elementData, "T421224", j);
							
							parkingSpace = StringCheck.checkStringNotNull(parkingSpace);
							parkingSpaceStatus = StringCheck.checkStringNotNull(parkingSpaceStatus);
							parkingLatitude = StringCheck.checkStringNotNull(parkingLatitude);
							parkingLongitude = StringCheck.checkStringNotNull(parkingLongitude);
							
							mParkingInfoItem.setT421211(parkingSpace);
							mParkingInfoItem.setT421212(parkingSpaceStatus);
							mParkingInfoItem.setT421214(parkingLatitude);
							mParkingInfoItem.setT421224(parkingLongitude);
							
							// All items from one reply therefore carry the same update time, taken
							// from that reply's T1206.
							mParkingInfoItem.setLastUpdateTime(transDate);
							
							resultList.add(mParkingInfoItem);
						}
					}
				}
				
				// Read for every element regardless of its code, so a later element with a
				// non-empty T3920 overwrites an earlier message.
				String responseErrorCode = xmlParser.getValue(elementData, "T3920");
				if(responseErrorCode != null && !responseErrorCode.equals(""))
					this.errorMsg = responseErrorCode;
			}
			
			// Runs after the loop, so it tests only the last element's code; a failure broadcasts
			// but still returns the list built so far.
			if(!this.responseCode.equals("00"))
			{
				Intent forwardIntent = new Intent();
				forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
				forwardIntent.putExtra("ApiResponseCode", this.responseCode);
				forwardIntent.putExtra("ApiResponseErrorMsg", this.errorMsg);
					
				// Without a context the failure cannot be broadcast, and null is returned instead
				// of the list.
				if (context == null)
					return null;
				
				context.sendBroadcast(forwardIntent);
			}
			
			return resultList;
			
		}
		catch (ClientProtocolException e)
		{
			// As in the member update task, the IOException subclasses are caught before
			// IOException itself; each handler broadcasts its own negative code and then falls
			// through to return null.
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-10");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return null;
			context.sendBroadcast(forwardIntent);
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-11");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return null;
			context.sendBroadcast(forwardIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-4");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return null;
			context.sendBroadcast(forwardIntent);
		}
		catch (NullPointerException e) {
			// Reached for a null reply or document, and also when no TransXML element set
			// responseCode before the check after the loop.
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-2");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return null;
			context.sendBroadcast(forwardIntent);
		}
		catch (Exception e) {
			// Catches any remaining failure, such as a parse or encoding error, and reports code
			// -1.
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-1");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return null;
			context.sendBroadcast(forwardIntent);
		}

		// Reached only after a catch block has run, so every exception path yields null.
		return null;
	}

	@Override
	public ArrayList<ParkingInfoItem> doInBackground(String... params) {
		// The varargs params are ignored; the card number and password come from the constructor.
		return parkingCarInfoConnect(this.mContext, this.cardNumber, this.logonPassword);
	}

}
