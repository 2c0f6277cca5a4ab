/*
 * Edits booking contact details in an AlertDialog and remembers them per phone number. The keys in
 * the caller's map decide which fields are visible, and initValue fills those fields. Typing in
 * the phone field runs phoneAutoComplete, which either restores a saved entry through initValue or
 * asks the server through GetUserInfo. Pressing OK copies field text back into the caller's map
 * and merges it into configTemp. That map is serialized, Base64-encoded and stored through SPUtils
 * under "order===" plus the phone number, and any dismissal then calls listener.onFinish.
 */
package com.norretro.wuliu.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BookingInfoDialog implements View.OnClickListener, BookingActivity.OnCitySlectListener{

	private LinearLayout content;
	private TextView addr;
	private TextView contact;
	private TextView company;
	private TextView cpcode;
	private TextView city;
	private TextView phone;
	/**
	 * Called by the dismiss listener after every close, whether by OK or cancel; may stay null.
	 */
	public OnFinishListener listener;
	
	private AlertDialog dialog;
	/**
	 * The caller's map from show; OK writes the edited text into it in place.
	 */
	private Map<String, String> config;
	private BookingActivity context;
	/**
	 * Map restored from storage for the typed phone number, or the merge saved on OK; reset to
	 * null on every phone edit.
	 */
	private Map<String, String> configTemp;

	public BookingInfoDialog(BookingActivity context) {
		super();
		this.context = context;
		content = (LinearLayout) View.inflate(context, R.layout.booking_step, null);
		phone = (TextView) content.findViewById(R.id.phone);
		phone.addTextChangedListener(new TextChangeListener());
		contact = (TextView) content.findViewById(R.id.contact);
		city = (TextView) content.findViewById(R.id.city);
		// City is picked rather than typed: a click hands this dialog to
		// BookingActivity.selectCity.
		city.setOnClickListener(this);
		company = (TextView) content.findViewById(R.id.company);
		cpcode = (TextView) content.findViewById(R.id.cpcode);
		addr = (TextView) content.findViewById(R.id.addr);
		dialog = new AlertDialog.Builder(context).setTitle(R.string.app_name).setView(content).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null config means show never ran, so nothing is written. Only keys
						// config already holds are updated, so hidden fields never gain a key.
						if(config != null){
							if(config.containsKey(TAG_Addr))
								config.put(TAG_Addr, addr.getText().toString());
							if(config.containsKey(TAG_Contacts))
								config.put(TAG_Contacts, contact.getText().toString());
							if(config.containsKey(TAG_City))
								config.put(TAG_City, city.getText().toString());
							if(config.containsKey(TAG_Cpcode))
								config.put(TAG_Cpcode, cpcode.getText().toString());
							if(config.containsKey(TAG_Company))
								config.put(TAG_Company, company.getText().toString());
							if(config.containsKey(TAG_Phone))
								config.put(TAG_Phone, phone.getText().toString());
							try {
							    //序列化到内存

							    ByteArrayOutputStream bo = new ByteArrayOutputStream();

							    ObjectOutputStream out = new ObjectOutputStream(bo);

							    // Saved fields are merged into configTemp so keys from an earlier
							    // saved entry that config lacks are kept in what gets stored. A copy,
							    // so the next save does not write into the caller's map.
							    if(configTemp==null){
							    	configTemp = new HashMap<String, String>(config);
							    }else{
							    	for (Map.Entry<String, String> en : config.entrySet()) {
							    		configTemp.put(en.getKey(), en.getValue());
									}
							    }
							    
							    out.writeObject(configTemp);
								  //保存
								  SPUtils.save(context, "order===" + phone.getText().toString(), Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT));
								  out.close();
								} catch (Exception e) {
							  // A serialization or save failure is only printed; config has
							  // already been updated by then.
							  e.printStackTrace();
							}
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(listener != null)
					listener.onFinish();
			}
		});
	}

	/**
	 * Map keys that select fields: a key present in config shows its field and receives its text
	 * on OK.
	 */
	public static final String TAG_Phone = "Phone";
	public static final String TAG_Company = "Company";
	public static final String TAG_Cpcode = "Cpcode";
	public static final String TAG_City = "City";
	public static final String TAG_Contacts = "Contacts";
	public static final String TAG_Addr = "Addr";

	/**
	 * Given a map other than config, such as a saved entry, values for shared keys are copied into
	 * config and keys only config has are added to that map. Each field is then shown and filled
	 * when its key is present, and hidden otherwise.
	 */
	private void initValue(Map<String, String> configTemp) {
		if(config != configTemp){
			for (Map.Entry<String, String> en : config.entrySet()) {
				if(configTemp.containsKey(en.getKey())){
					String v = configTemp.get(en.getKey());
					if(!TextUtils.equals(v, en.getValue()))
						en.setValue(v);
				}else{
					configTemp.put(en.getKey(), en.getValue());
				}
			}
		}
		if (config.containsKey(TAG_Addr)) {
			addr.setVisibility(View.VISIBLE);
			addr.setText(config.get(TAG_Addr));
		} else {
			addr.setVisibility(View.GONE);
		}

		if (config.containsKey(TAG_Contacts)) {
			contact.setVisibility(View.VISIBLE);
			contact.setText(config.get(TAG_Contacts));
		} else {
			contact.setVisibility(View.GONE);
		}

		if (config.containsKey(TAG_City)) {
			city.setVisibility(View.VISIBLE);
			city.setText(config.get(TAG_City));
		} else {
			city.setVisibility(View.GONE);
		}

		if (config.containsKey(TAG_Cpcode)) {
			cpcode.setVisibility(View.VISIBLE);
			cpcode.setText(config.get(TAG_Cpcode));
		} else {
			cpcode.setVisibility(View.GONE);
		}

		if (config.containsKey(TAG_Company)) {
			company.setVisibility(View.VISIBLE);
			company.setText(config.get(TAG_Company));
		} else {
			company.setVisibility(View.GONE);
		}
		
		if(config.containsKey(TAG_Phone)){
			phone.setVisibility(View.VISIBLE);
			// setText fires the phone TextWatcher, which reruns phoneAutoComplete and initValue;
			// skipping equal text stops that from repeating.
			if(!TextUtils.equals(phone.getText().toString(), config.get(TAG_Phone)))
				phone.setText(config.get(TAG_Phone));
		} else {
			phone.setVisibility(View.GONE);
		}
	}
	
	

	public void show(Map<String, String> config, String pre) {
		if(dialog.isShowing() || config == null)
			return;
		this.config = config;
		initValue(config);
		// Each LinearLayout child is a row with its label at index 0 and its field at index 1,
		// followed by one sibling view that ++i skips. Both row and sibling take the field's
		// visibility, so hidden fields leave no empty row. With pre "A" and a label tag "B", the
		// label reads "AB".
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);			
			if(view instanceof LinearLayout){
				LinearLayout row = (LinearLayout) view;
				row.setVisibility(row.getChildAt(1).getVisibility());
				TextView label = (TextView) row.getChildAt(0);
				label.setText(pre + label.getTag());
				content.getChildAt(++i).setVisibility(row.getChildAt(1).getVisibility());
				
			}
		}
		
		dialog.show();
	}
	
	class TextChangeListener implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, including setText calls made by initValue.
			phoneAutoComplete();
		}
		
	}

	/**
	 * A saved entry for the typed number is loaded first. The server is asked only when there is
	 * none, the number has 11 characters and contact, cpcode or city is still empty. configTemp
	 * is dropped first, so a number without a saved entry keeps nothing of an earlier number's.
	 */
	private void phoneAutoComplete() {
		configTemp = null;
		if(phone.getText().length() == 0)
			return;
		String local = SPUtils.get(context, "order===" + phone.getText().toString());
		if(TextUtils.isEmpty(local)){
			if(phone.getText().length() == 11 && (contact.getText().length() == 0 || cpcode.getText().length() == 0 || city.getText().length() == 0)){
				Map<String, String> params = new HashMap<String, String>();
				params.put("stQPhone", phone.getText().toString());
				params.put("GUID", MyApp.user.getUserGUID());
				params.put("stMyPhone",MyApp.phone);
				new GetUserInfo().execute(params);
			}
		}else{
			try {
				// The stored value is the Base64 text of a serialized map, as the OK handler
				// writes it; a decode or cast failure is printed and leaves the fields unchanged.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(local, Base64.DEFAULT)));
				configTemp = (Map<String, String>) in.readObject();
				initValue(configTemp);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.city){
			context.selectCity(this);
		}
	}

	@Override
	public void onCitySelect(String location) {
		city.setText(location);
	}
	
	class GetUserInfo extends HttpAsyncTask<LoginUser>{

		public GetUserInfo() {
			super(Constant.GetUserInfo, true, LoginUser.class);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(LoginUser result) {
			super.onPostExecute(result);
			// An empty role counts as no match. Only empty fields are filled, so typed text is
			// kept; city gets the city code and county code joined by a space.
			if(result != null && !TextUtils.isEmpty(result.getRole())){
				if(contact.getText().length() == 0)
					contact.setText(result.getUserName());
				if(cpcode.getText().length() == 0)
					cpcode.setText(result.getCpCode());
				if(city.getText().length() == 0)
					city.setText(result.getCityCode() + " " + result.getCountyCode());
			}
		}
	}

}
