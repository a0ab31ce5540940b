/*
 * Shows the signed-in user's account list and lets the user reset a password, delete a sub account
 * or open the add, edit and reset screens. onResume runs an auto-login check, then a background
 * thread calls AccountPost. AccountPost fetches the list from the gateway and appends one empty
 * placeholder entry. On the UI thread it copies the result into Item, the list that
 * Account_listAdapter wraps, and refreshes the adapter. The adapter draws position 0 as the main
 * account, middle positions as sub accounts and the last position as the add row. The reset and
 * delete rows confirm in a dialog, then call ResetPost or DeletePost on a worker thread; a
 * successful delete reloads the list through AccountPost.
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose list rows come from the gateway's get_account_list call; every network call runs
 * off the UI thread and reports its result through ToolDialogRunner.
 */
public class Account extends KbroActivity
{
	//界面物件
	ListView List_Account;
	Button Bt_Back;
	
	//物件使用
	ArrayList<JSONObject> Item = new ArrayList<JSONObject>();
	/**
	 * Built in onCreate over the same Item object, so AccountPost refreshes it by clearing and
	 * refilling Item in place; assigning a new list to Item would leave the adapter showing the
	 * old one.
	 */
	Account_listAdapter Account_adapter;
	
	/**
	 * Reloads the list on every resume, so changes made in AccountNew, AccountEdit or Reset show
	 * up on return.
	 */
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    // The finally block of AccountPost closes this dialog after the request ends.
	    showProgressDialog();
	    CheckAutoLogin.Check(this, new Runnable()
	    {
			@Override
			public void run()
			{
				// Android rejects network I/O on the main thread, so AccountPost runs on its own
				// thread and hands results back with runOnUiThread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(100);
							
							AccountPost();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
	    });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// No callback is given here; the reload is started by the Check call in onResume.
		CheckAutoLogin.Check(this, null); //自動登入
	    
		// 隱藏狀態列
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// 設定畫面及元件
		setContentView(R.layout.activity_account);
		// Must follow setContentView, because findViewById searches the layout set there.
		ItemLoading();
		
		//從Intent取資料
        Bundle bunde = this.getIntent().getExtras();
        
        // Both branches build the same adapter, so the list works with or without a "contact"
        // extra.
        if((bunde == null) || (bunde.get("contact") == null))
        {
        	// The adapter reads fields by index (0 role, 1 user_id, … 5 user_name), so this key
        	// order must stay as is.
        	Account_adapter = new Account_listAdapter(Account.this, Item, new String[]{"role","user_id","user","email","phone","user_name"});
        }
        else
        {
        	bunde.getStringArray("contact");
        	Account_adapter = new Account_listAdapter(Account.this, Item, new String[]{"role","user_id","user","email","phone","user_name"});
        }
        
        // Item is still empty here; the first rows appear when AccountPost finishes after
        // onResume.
        List_Account.setAdapter(Account_adapter);
		
		//事件偵測
		Bt_Back.setOnClickListener(new OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				Account.this.finish();
			}
		});
	}
	
	/**
	 * Binds the two views declared in activity_account; the fields stay null until this runs.
	 */
	private void ItemLoading()
	{
		Bt_Back = (Button)findViewById(R.id.Bt_Back);
		List_Account = (ListView)findViewById(R.id.List_Account);
	}
	
	/****************************** Post-Start *************************************/
	private void AccountPost()
	{
		// Runs on a worker thread: posts get_account_list, turns the reply's list into
		// JSONObjects, appends the add-row placeholder and publishes the result on the UI thread,
		// or shows an error message.
		HttpURLConnection con = null;
		try
		{
			// All three posts use this endpoint; only the func argument picks the operation.
			con = (HttpURLConnection)new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php").openConnection();

            con.setRequestMethod("POST");
            // Both the connect and the read wait up to 30000 ms; going over either raises
            // SocketTimeoutException, which is handled by the H111 branch below.
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);

            // The body is form text such as func=get_account_list&auth_key=<saved key>, where the
            // key comes from the USER settings.
            String Args = "func=get_account_list";
            Args+="&auth_key="+Tool.SettingString(Account.this, "USER", "auth_key");
                        
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] outputInBytes = Args.getBytes();
			OutputStream os = con.getOutputStream();
			os.write( outputInBytes );
			os.flush();
			os.close();

			int responseCode = con.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				// Only the first line is read, so the whole JSON reply must arrive on a single
				// line.
				String returnJSON = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8")).readLine();
				
				JSONObject response = new JSONObject(returnJSON);
				// getString throws if "status" is missing, and the generic catch then shows the
				// H101 message.
				String status = response.getString("status");
				
				if (status.equals("OK"))
				{
					// Reading "list" with getString and then parsing it works whether the server
					// sends a JSON array or a string holding array text.
					JSONArray list = new JSONArray(response.getString("list"));
					
					int size = list.length();
					
					// Collected in a local list because Item may only change on the UI thread.
					final ArrayList<JSONObject> got = new ArrayList<JSONObject>();
					
					for(int i=0;i<size;i++)
					{
						JSONObject account = list.getJSONObject(i);
						
						got.add(account);
					}
					
					//new增加按鈕
					JSONObject account = new JSONObject();
					// The placeholder becomes the last row, which relativeex draws as the add
					// button without reading any fields, so it needs no user_name. Example: 3
					// accounts returned gives 4 rows: 0 main, 1–2 sub, 3 add. With an empty server
					// list the placeholder sits at position 0, its missing user_name makes
					// relative's getString throw, and the catch leaves the layout's default text.
					account.put("role"	, "");
					account.put("user_id"	, "");
					account.put("user"	, "");
					account.put("email"	, "");
					account.put("phone"	, "");
					
					got.add(account);
					
                	//設定adapter(UI-Thread運作)
            	   	Account.this.runOnUiThread(new Runnable()
            	   	{
                		@Override
                		public void run()
                		{
                			// Item is cleared and refilled on the main thread so the adapter never
                			// sees a half-updated list.
                			if(Item == null) //列表在主執行緒變更
                			{
                				Item = new ArrayList<JSONObject>();
                			}
                			else
                			{
                				Item.clear();
                			}
                			Item.addAll(got);
					       	// Normally non-null after onCreate, so the else branch runs; the
					       	// create branch covers the case where no adapter exists yet.
					       	if (Account_adapter == null)
					       	{
					       		Account_adapter = new Account_listAdapter(Account.this, Item, new String[]{"role","user_id","user","email","phone","user_name"});
					        	List_Account.setAdapter(Account_adapter);
					       	}
					       	else
					       	{
					       		Account_adapter.notifyDataSetChanged();
					       	}
                		}
                	 });
				}
				else
				{
					// A non-OK status shows the server's own msg text.
					new ToolDialogRunner(response.getString("msg")).done();
				}
			}
			else
			{
				// Any HTTP code other than 200 shows the H101 entry from the ERROR settings.
				new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H101")).done();
			}
		}
		catch(SocketTimeoutException e)
		{
			// Timeouts get their own message, H111; every other exception falls through to H101.
			new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H111")).done();
		}
		catch (Exception e)
		{
			new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H101")).done();
			e.printStackTrace();
		}
		finally
		{
			// Closes the progress dialog shown by the caller and frees the connection after the
			// success or error path above has run.
			if(con!=null) 
			{
				closeProgressDialog();
				con.disconnect();
		    }
		}
	}
	
	/**
	 * Same request pattern as AccountPost, with func=reset_account_passwd and the chosen row's
	 * user_id; the reply is only used for a success or error message.
	 */
	private void ResetPost(String user_id)
	{
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection)new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php").openConnection();

            con.setRequestMethod("POST");
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);

            String Args = "func=reset_account_passwd";
            Args+="&auth_key="+Tool.SettingString(Account.this, "USER", "auth_key");
            // user_id comes from the row's JSON and is appended as it is, with no encoding.
            Args+="&user_id="+user_id;
                        
			byte[] outputInBytes = Args.getBytes();
			OutputStream os = con.getOutputStream();
			os.write( outputInBytes );
			os.flush();
			os.close();

			int responseCode = con.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				String returnJSON = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8")).readLine();
				
				JSONObject response = new JSONObject(returnJSON);
				String status = response.getString("status");
				
				if (status.equals("OK"))
				{
            		// On success a local string resource is shown instead of any server text.
            		new ToolDialogRunner(getString(R.string.AccountAttachResetOK)).done();
				}
				else
				{
					new ToolDialogRunner(response.getString("msg")).done();
				}
			}
			else
			{
				new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H101")).done();
			}
		}
		catch(SocketTimeoutException e)
		{
			new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H111")).done();
		}
		catch (Exception e)
		{
			new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H101")).done();
			e.printStackTrace();
		}
		finally
		{
			if(con!=null) 
			{
				closeProgressDialog();
				con.disconnect();
		    }
		}
	}
	
	/**
	 * Deletes the sub account whose user_id is given (func=del_sub_user); on success it starts a
	 * fresh AccountPost so the removed row disappears.
	 */
	private void DeletePost(String user_id)
	{
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection)new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php").openConnection();

            con.setRequestMethod("POST");
            con.setReadTimeout(30000);
            con.setConnectTimeout(30000);
            con.setDoOutput(true);

            String Args = "func=del_sub_user";
            Args+="&auth_key="+Tool.SettingString(Account.this, "USER", "auth_key");
            Args+="&user_id="+user_id;
                        
			byte[] outputInBytes = Args.getBytes();
			OutputStream os = con.getOutputStream();
			os.write( outputInBytes );
			os.flush();
			os.close();

			int responseCode = con.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				String returnJSON = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8")).readLine();
				
				JSONObject response = new JSONObject(returnJSON);
				String status = response.getString("status");
				
				if (status.equals("OK"))
				{
					// The reload runs on another new thread because this method already runs off
					// the UI thread and AccountPost blocks on network I/O.
					showProgressDialog();
					new Thread(new Runnable()
					{
				    	@Override
				    	public void run()
				    	{
				    		try
				    		{
				    			Thread.sleep(100);
				    			AccountPost();
				    		}
				    		catch (Exception e)
				    		{
		    					e.printStackTrace();
				    		}
				    	}
					}).start();
					
            		// The success message is raised right after starting the reload, without
            		// waiting for it to finish.
            		new ToolDialogRunner(getString(R.string.AccountAttachDeleteOK)).done();
				}
				else
				{
					new ToolDialogRunner(response.getString("msg")).done();
				}
			}
			else
			{
				new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H101")).done();
			}
		}
		catch(SocketTimeoutException e)
		{
			new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H111")).done();
		}
		catch (Exception e) 
		{
			new ToolDialogRunner(Tool.SettingString(Account.this, "ERROR", "H101")).done();
			e.printStackTrace();
		}
		finally
		{
			if(con!=null) 
			{
				closeProgressDialog();
				con.disconnect();
		    }
		}
	}
	
	/************************** Connect-ListView ************************************/
	private class Account_listAdapter extends ArrayAdapter<JSONObject>
	{
		//物件使用
		private ItemView itemView;
		/**
		 * Overwritten on each relativeex call, like itemView in relative, so it only holds the
		 * views of the row drawn most recently.
		 */
		private ItemViewex itemViewex;

		//資料欄位名稱
		private String[] keyString;
		
		//建構子
	    public Account_listAdapter(Context context, ArrayList<JSONObject> appList, String from[])
	    {
	    	// The base adapter gets Item itself, which lets notifyDataSetChanged pick up in-place
	    	// edits; getView below replaces its default row binding.
	    	super(context, R.layout.listview_account,R.id.Text_Main,appList);
	    	
	    	// Copied so that later changes to the caller's array cannot change which keys the rows
	    	// read.
	    	keyString = new String[from.length];
	    	System.arraycopy(from, 0, keyString, 0, from.length);
	    }
	    
	    /**
	     * Picks the layout by position: 0 is the main account, and every other position goes to
	     * relativeex, which splits sub-account rows from the final add row.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	    	View view;

	    	//第一筆為主帳號，其餘為子帳號(最後一筆為新增按鈕)
	    	if(position==0)
	    	{
	    		// A new row is inflated on each call and convertView is not reused, so views set
	    		// up for one position never carry over to another.
	    		view = LayoutInflater.from(getContext()).inflate(R.layout.listview_account, null);
	    		relative(getItem(position), view);
	    	}
	    	else
	    	{    		
	    		view = LayoutInflater.from(getContext()).inflate(R.layout.listview_accountex, null);
	    		relativeex(view, position);
	    	}
	    	
	    	return view;
	    }
	    
	    //主帳號_holder
	    private class ItemView
	    {
	    	RelativeLayout Layout_Attach;
	    	TextView Text_Name;
	    	TextView Text_Name2;
	    	TextView Text_Phone;
			TextView Text_Mail;
			TextView Text_Main;
			Button Bt_Reset;
			Button Bt_Edit;
	    }
	    
	    //子帳號_holder
	    private class ItemViewex
	    {
	    	RelativeLayout Layout_Main;
	    	RelativeLayout Layout_New;
	    	TextView Text_Name;
	    	TextView Text_Name2;
	    	TextView Text_Phone;
			TextView Text_Mail;
			Button Bt_New;
			Button Bt_Reset;
			Button Bt_Delete;
	    }
	    
	    //每筆資料放入視窗
	    private void relative(JSONObject appInfo, View convertView)
	    {
    		// Fills the main-account row and hooks its reset and edit buttons; if any field read
    		// throws, the rest of the row keeps its layout defaults.
    		itemView = new ItemView();
    		itemView.Layout_Attach = (RelativeLayout) convertView.findViewById(R.id.Layout_Attach);
    		itemView.Text_Main = (TextView) convertView.findViewById(R.id.Text_Main);
    		itemView.Text_Name = (TextView) convertView.findViewById(R.id.Text_Name);
    		itemView.Text_Name2 = (TextView) convertView.findViewById(R.id.Text_Nickname);
	    	itemView.Text_Phone = (TextView) convertView.findViewById(R.id.Text_Phone);
	    	itemView.Text_Mail = (TextView) convertView.findViewById(R.id.Text_Mail);
	    	itemView.Bt_Reset = (Button) convertView.findViewById(R.id.Bt_Reset);
	    	itemView.Bt_Edit = (Button) convertView.findViewById(R.id.Bt_Edit);
	    	
	    	if(appInfo!=null)
            {
            	try
            	{
					// All six keys are read with getString, so a missing key throws and skips the
					// remaining setup of this row.
					String role = appInfo.getString(keyString[0]);
	    			String user_id = appInfo.getString(keyString[1]);
	    			String user = appInfo.getString(keyString[2]);
	    			final String mail = appInfo.getString(keyString[3]);
	    			final String phone = appInfo.getString(keyString[4]);
	    			String user_name = appInfo.getString(keyString[5]);
    			    			
	    			// A non-empty sub_acc_id setting switches the row to the second title and
	    			// hides the attach area and the edit button.
	    			String SUB_ACC_ID = Tool.SettingString(Account.this, "USER", "sub_acc_id").toString();
	    			if(SUB_ACC_ID.equals(""))
	    			{
	    				itemView.Text_Main.setText(R.string.AccountMainTitle);
	    			}
	    			else
	    			{
	    				itemView.Text_Main.setText(R.string.AccountMainTitle1);
	    				
	    				// INVISIBLE hides the views but keeps their space, so the row height stays
	    				// the same.
	    				itemView.Layout_Attach.setVisibility(View.INVISIBLE);
	    				
	    				itemView.Bt_Edit.setVisibility(View.INVISIBLE);
	    			}
	    			
	    			itemView.Text_Name.setText(getString(R.string.RelativeMainName)+" "+user);
	    			itemView.Text_Phone.setText(getString(R.string.RelativeMainPhone)+" "+phone);
	    			itemView.Text_Mail.setText(getString(R.string.RelativeMainMail)+" "+mail);
	    			itemView.Text_Name2.setText(getString(R.string.RelativeNickName)+" "+user_name);
	    			
	    			// Opens the Reset screen; no row data is passed.
	    			itemView.Bt_Reset.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startKbroActivity(Reset.class);
						}
					});
	    			
	    			//Edit
	    			itemView.Bt_Edit.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
    						// The row's phone and mail are set as extras before AccountEdit is
    						// started; they are final so this listener can capture them.
    						putExtra("phone", phone);
    						putExtra("mail", mail);
    						
    						startKbroActivity(AccountEdit.class);
						}
					});
				}
	    		catch (Exception e)
	    		{
					e.printStackTrace();
				}
	    	}
	    }

	    /**
	     * Draws every row after position 0: the last position becomes the add button, and each
	     * other position shows one sub account with reset and delete buttons.
	     */
	    private void relativeex(View convertView, final int position)
	    {
    		itemViewex = new ItemViewex();
    		itemViewex.Text_Name = (TextView) convertView.findViewById(R.id.Text_Name);
    		itemViewex.Text_Name2 = (TextView) convertView.findViewById(R.id.Text_Nickname);
    		itemViewex.Text_Phone = (TextView) convertView.findViewById(R.id.Text_Phone);
    		itemViewex.Text_Mail = (TextView) convertView.findViewById(R.id.Text_Mail);
    		
    		itemViewex.Layout_Main = (RelativeLayout) convertView.findViewById(R.id.Layout_Main);
    		itemViewex.Layout_New = (RelativeLayout) convertView.findViewById(R.id.Layout_New);
    		
    		String SUB_ACC_ID = Tool.SettingString(Account.this, "USER", "sub_acc_id").toString();
    		// A non-empty sub_acc_id hides the add area on every one of these rows.
    		if(!SUB_ACC_ID.equals(""))
			{
    			itemViewex.Layout_New.setVisibility(View.INVISIBLE);
			}

    		// The last position holds the placeholder added by AccountPost, so the account details
    		// are hidden and only Bt_New is wired.
    		if(position == (getCount()-1))
    		{
    			itemViewex.Layout_Main.setVisibility(View.INVISIBLE);
    			
    			itemViewex.Bt_New = (Button) convertView.findViewById(R.id.Bt_New);
    			itemViewex.Bt_New.setOnClickListener(new OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					startKbroActivity(AccountNew.class);
    				}
    			});
    		}
    		else
    		{
    			// Sub-account rows hide the add area, so each row shows either details or the add
    			// button, never both.
    			itemViewex.Layout_New.setVisibility(View.INVISIBLE);
    			
    			itemViewex.Bt_Reset = (Button) convertView.findViewById(R.id.Bt_Reset);
    			itemViewex.Bt_Delete = (Button) convertView.findViewById(R.id.Bt_Delete);
    			
    			// The reset and delete buttons are hidden here when sub_acc_id is non-empty, and
    			// their listeners are still attached below.
    			if(!SUB_ACC_ID.equals(""))
    			{
    				itemViewex.Bt_Reset.setVisibility(View.INVISIBLE);
    				itemViewex.Bt_Delete.setVisibility(View.INVISIBLE);
    			}
    			
    			try 
    			{
					// Data is only read for non-placeholder rows, so only these rows need all six
					// keys.
					final JSONObject appInfo = getItem(position);
                 	if(appInfo!=null)
	                 {
	    				 String role = appInfo.getString(keyString[0]);
	        			 // Final so that the reset and delete confirm listeners send this row's
	        			 // id, not the one of a row drawn later.
	        			 final String user_id = appInfo.getString(keyString[1]);
	        			 String user = appInfo.getString(keyString[2]);
	        			 String mail = appInfo.getString(keyString[3]);
	        			 String phone = appInfo.getString(keyString[4]);
	        			 String user_name = appInfo.getString(keyString[5]);
	        			 
	        			itemViewex.Text_Name.setText(getString(R.string.RelativeMainName)+" "+user);
	        			itemViewex.Text_Phone.setText(getString(R.string.RelativeMainPhone)+" "+phone);
	        			itemViewex.Text_Mail.setText(getString(R.string.RelativeMainMail)+" "+mail);
	        			itemViewex.Text_Name2.setText(getString(R.string.RelativeNickName)+" "+user_name);
	        			 
	        			itemViewex.Bt_Reset.setOnClickListener(new OnClickListener()
	        			{
							@Override
							public void onClick(View v)
							{
	        					/***************** 各物件設定 *****************/
	        					//自訂各物件
	        					final Dialog dialog = new Dialog(Account.this, R.style.MyDialog);
	        					
	        					dialog.setContentView(R.layout.dialog_twochose);
	        					dialog.setCanceledOnTouchOutside(false); //點擊外圍是否消失
	        			        Window dialogWindow = dialog.getWindow();
	        			        dialogWindow.setGravity(Gravity.CENTER);
	        			        dialogWindow.setWindowAnimations(R.style.DialogStyle);
	        			        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //隱藏軟鍵盤
	        					
	        			        dialog.show();
	        			        
	        					//自訂物件
	        					TextView Text_Content;
	        			        Button Bt_YES;
	        			        Button Bt_Cancel;
	        			        
	        			        //各物件設定
	        			        Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
	        			        Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
	        			        Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
	        			        
	        			        Text_Content.setText(R.string.AccountAttachResetDialog);
        			        	
	        			        //取消
								Bt_Cancel.setOnClickListener(new OnClickListener()
								{				
									@Override
									public void onClick(View v)
									{
										//開始將dialog退出
										dialog.dismiss();
									}
								});
								
								//確定
								Bt_YES.setOnClickListener(new OnClickListener()
								{				
									@Override
									public void onClick(View v)
									{
										//開始將dialog退出
										dialog.dismiss();

										// The progress dialog shown here is closed by ResetPost's
										// finally block.
										showProgressDialog();
										new Thread(new Runnable()
										{
											public void run()
											{
												try
												{
													Thread.sleep(100);
													// ResetPost does network I/O, so it runs on this
													// worker thread rather than in the click handler.
													ResetPost(user_id);
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										}).start();
									}
								});
							}
	        			 });
	        			 
	        			 // Same confirm flow as reset, with different text, ending in DeletePost
	        			 // for this row's user_id.
	        			 itemViewex.Bt_Delete.setOnClickListener(new OnClickListener()
	        			 {
							@Override
							public void onClick(View v)
							{
								/***************** 各物件設定 *****************/
	        					//自訂各物件
	        					final Dialog dialog = new Dialog(Account.this, R.style.MyDialog);
	        					
	        					dialog.setContentView(R.layout.dialog_twochose);
	        					dialog.setCanceledOnTouchOutside(false); //點擊外圍是否消失
	        			        Window dialogWindow = dialog.getWindow();
	        			        dialogWindow.setGravity(Gravity.CENTER);
	        			        dialogWindow.setWindowAnimations(R.style.DialogStyle);
	        			        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //隱藏軟鍵盤
	        					
	        			        dialog.show();
	        			        
	        					//自訂物件
	        					TextView Text_Content;
	        			        Button Bt_YES;
	        			        Button Bt_Cancel;
	        			        
	        			        //各物件設定
	        			        Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
	        			        Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
	        			        Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
	        			        
	        			        Text_Content.setText(R.string.AccountAttachDeleteDialog);
        			        	
	        			        //取消
								Bt_Cancel.setOnClickListener(new OnClickListener()
								{				
									@Override
									public void onClick(View v)
									{
										//開始將dialog退出
										dialog.dismiss();
									}
								});
								
								//確定
								Bt_YES.setOnClickListener(new OnClickListener()
								{				
									@Override
									public void onClick(View v)
									{
										//開始將dialog退出
										dialog.dismiss();

										showProgressDialog();
										new Thread(new Runnable()
										{
											public void run()
											{
												try
												{
													Thread.sleep(100);
													// Once the delete succeeds, DeletePost itself starts
													// the list reload.
													DeletePost(user_id);
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										}).start();
									}
								});
							}
	        			 });
	                 }
				}
    			catch (Exception e)
    			{
					// A failed field read leaves the sub-account row with its layout defaults and
					// no reset or delete listeners.
					e.printStackTrace();
				}
    		}
	    }
	}
}
