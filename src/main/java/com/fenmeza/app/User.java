/*
 * Reads the device user's registration state from AccountManager and changes it through three API
 * calls. RegisterUser posts an email and, on Result 0, adds an account with no token. ConfirmUser
 * posts the code and, on Result 0, stores the returned token on that account and turns on periodic
 * sync, after which the status reads Registerd. UnregisterUser removes the accounts, either
 * locally or after the server agrees. Each call returns 0 on success and -1 when the server
 * answers with another Result; RegisterUser and ConfirmUser return -2 on any exception.
 */
package com.fenmeza.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.fenmeza.common.RestClient;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Wraps the first account of type "com.fenmeza.app.account". Its status comes from whether that
 * account exists and whether it holds an "auth.token" token.
 */
public class User{
	private static final String HOST_PATH = "https://lessons.example/app_api/index.php?v=1";
	private static final String REGISTER_URL = "";
	private static final String CONFIRM_REGISTER_URL = "";
	private static final String UNREGISTER_URL = "";
	
	/** Account Manager of the model */
    private AccountManager accountManager;

    /** Context of the application */
    private Context fContext;   
    
    
    public User(Context context)
    {
    	this.fContext = context; 
    	this.accountManager = AccountManager.get(this.fContext);
    	
    	this.getUserProperty();
    }
    
    /**
     * Resets status to Unregisterd and email to empty before reading, so a device with no account
     * ends up Unregisterd; peekAuthToken only reads the cached token and never prompts the
     * authenticator.
     */
    private void getUserProperty()
    {
    	/**
    	 * Default user state
    	 */
		this.userStatus = UserStatus.Unregisterd;
		this.userEmail = "";
    	
    	Account[] accounts = this.accountManager.getAccountsByType("com.fenmeza.app.account");
		if(accounts.length > 0)
		{
			this.userEmail = accounts[0].name;
			this.userToken = accountManager.peekAuthToken(accounts[0], "auth.token");
			if ((this.userToken == null || this.userToken.trim() == "") || 
					this.userToken.length() == 0)
				this.userStatus = UserStatus.WaitingforConfirmation;
			else
				this.userStatus = UserStatus.Registerd;
		}
    }
    /**
     * Unknown is only the field's initial value; the constructor always replaces it through
     * getUserProperty.
     */
    public enum UserStatus {
    	Unknown,
    	Unregisterd,
    	WaitingforConfirmation,
    	Registerd
    }
    
    /**
     * Public and writable; SplashActivity reads it straight after construction.
     */
    public UserStatus userStatus = UserStatus.Unknown;
    private String userEmail = "";
    public String getEmail() {
		return userEmail;
	}

	public String getToken() {
		return userToken;
	}

	private String userToken = "";
    
    /**
     * 
     * @param fEmail
     * @return 0;Registeration Email Addreass being stored ;-1;Can't stored Email address
     * @throws Exception 
     */
    public Integer RegisterUser(String fEmail) throws Exception{
    	// Stays -1 when the server's Result is nonzero; a timeout, a non-JSON reply or a missing
    	// Result all end in -2.
    	Integer intResult = -1;
    	RestClient restClient = new RestClient(REGISTER_URL,HOST_PATH);
	  	restClient.AddParam("service", "RegisterOnDevice");
	  	restClient.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
	  	restClient.AddParam("email",fEmail);
	  	try{
	  		restClient.Execute(RestClient.RequestMethod.POST);
	  		String strResult = restClient.getResponse();
	  		  
	  		JSONObject jObj = new JSONObject(strResult);
	  		Integer fResult = jObj.getInt("Result");  	
	  		if (fResult.intValue() == 0) {
	  				Account account = new Account(fEmail, "com.fenmeza.app.account");
	  				// The account gets an empty password and no token, so a fresh read reports
	  				// WaitingforConfirmation; this object's own status is not refreshed here.
	  				accountManager.addAccountExplicitly(account, "", null);
		  			intResult = 0;
	  		}
	  	} catch (SocketTimeoutException e) {
			LogToFile.WriteLog(e);
			intResult = -2;
		} catch (Exception e) {
		   	LogToFile.WriteLog(e);
		    intResult = -2;
		}
		return intResult;
    } //-1 non stored.  0 successful
    
    /**
     * 
     * @param fEmail 
     * @param fConfirmationCode 
     * @return 0;Registeration Email Addreass being stored ;-1;Can't stored Email address
     * @throws Exception 
     */
    public Integer ConfirmUser(String fEmail,String fConfirmationCode) throws Exception{
    	Integer intResult = -1;
    	RestClient restClient = new RestClient(CONFIRM_REGISTER_URL, HOST_PATH);
  	  	restClient.AddParam("service", "ConfirmRegisteraionCode");
  	  	restClient.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
  	  	restClient.AddParam("email",fEmail);
  	  	restClient.AddParam("code",fConfirmationCode);
  	  	try{
  	  		restClient.Execute(RestClient.RequestMethod.POST);
  	  		String strResult = restClient.getResponse();
  	  		  
  	  		JSONObject jObj = new JSONObject(strResult);
  	  		Integer fResult = jObj.getInt("Result"); 
  	  		// Token is read before Result is checked, so a reply without a Token field ends in -2
  	  		// whatever its Result.
  	  		String Token = jObj.getString("Token");
			switch(fResult)
			{
				/**
				 * Success
				 */
			  	case 0:
			  		Account[] accounts = this.accountManager.getAccountsByType("com.fenmeza.app.account");
					// With no account on the device, for example when RegisterUser never succeeded
					// here, a server success still returns -1.
					if(accounts.length > 0)
					{
						accountManager.setAuthToken(accounts[0], "auth.token",Token);
						// 43200 s is 12 hours between periodic syncs.
						int syncInterval = 43200; //in seconds
						ContentResolver.setIsSyncable(accounts[0], "com.fenmeza.app.providers.fenmeza", 1);
						Bundle extras = new Bundle();
						
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_DISCARD_LOCAL_DELETIONS, true);
						ContentResolver.addPeriodicSync(accounts[0], "com.fenmeza.app.providers.fenmeza", extras, syncInterval);
			
						// Automatic sync has to be on for the system to run the periodic sync
						// added above.
						ContentResolver.setSyncAutomatically(accounts[0], "com.fenmeza.app.providers.fenmeza", true);
						intResult = 0;
					}
					// Runs on every Result 0, so userToken and userStatus pick up the newly stored
					// token.
					getUserProperty();
					break;
      	    }  
  	  	}catch (SocketTimeoutException e) {
  	  	   	LogToFile.WriteLog(e);
  	  	   	intResult = -2;
  	  	}catch (Exception e) {
  	  	   	LogToFile.WriteLog(e);
  	  	   	intResult = -2;
  	  	}
      return intResult;
    } //-1 non stored.  0 confirmed
    
    /**
     * 
     * @param remoteCall 
     * @return -1;Error in unregister user ;0;Unregistered successfully
     * @throws Exception 
     */
    public Integer UnregisterUser(Boolean remoteCall) throws Exception{
    	Integer intResult = -1;
    	// false removes every account of the type without a server call; true asks the server
    	// first and removes them only on Result 0.
    	if (!remoteCall) {
    		Account[] accounts = this.accountManager.getAccountsByType("com.fenmeza.app.account");
    		for(int i = 0 ; i < accounts.length ; i++) {
    			// removeAccount runs asynchronously with no callback, so its outcome is not
    			// checked.
    			accountManager.removeAccount(accounts[i], null, null);	
    		}
    		intResult = 0;
			getUserProperty();
    	}
    	else {
    		RestClient restClient = new RestClient(UNREGISTER_URL,HOST_PATH);
  	  	
  	  		restClient.AddParam("service", "Unregister");
  	  		restClient.AddParam("key",fContext.getResources().getString(R.string.fenmeza_api_key));
  	  		restClient.AddParam("email", getEmail());
  	  		// The email and token sent are the ones read at the last getUserProperty.
  	  		restClient.AddParam("token",getToken());
  	  	
  	  		try {
  	  			restClient.Execute(RestClient.RequestMethod.POST);
  	  			String strResult = restClient.getResponse();
  	  		  
  	  			JSONObject jObj = new JSONObject(strResult);
  	  			Integer fResult = jObj.getInt("Result");  	
  	  			switch(fResult)
  	  			{
  	  				case 0:
			  			Account[] accounts = this.accountManager.getAccountsByType("com.fenmeza.app.account");
			    		for(int i = 0 ; i < accounts.length ; i++) {
			    			accountManager.removeAccount(accounts[i], null, null);	
			    		}
			    		intResult = 0;
			    		getUserProperty();
			    		break;
	  	  		}
  	  		
  	  		} catch (Exception e) {
  	  			// Unlike the other calls, failures are rethrown as a plain Exception carrying only
  	  			// the message, so the caller loses the original type and stack.
  	  			throw new Exception(e.getMessage());
  	  		}  	  	
  		}
    	return intResult;
    }
}
