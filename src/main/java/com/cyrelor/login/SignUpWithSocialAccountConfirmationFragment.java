/*
 * Confirms a sign-up that began with a social login. The arguments bundle supplies the name,
 * email, provider and token. onCreateView titles the screen for that provider, and onViewCreated
 * fills the inherited form fields and locks the email. nextStep turns the validated form into a
 * client UserProfile and passes it, with the provider and token, to the sign-up activity.
 */
package com.cyrelor.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.entities.AuthMethod;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.entities.UserRole;

public class SignUpWithSocialAccountConfirmationFragment extends SignUpPersonalDataClientFragmentBase
{

	@Override
	public String getTAG()
	{
		return SignUpWithSocialAccountConfirmationFragment.class.getCanonicalName();
	}
	
	String userFirstName;	
	String userLastName;
	String userEmail;
	String token;
	/**
	 * Stays None when the arguments carry no FragmentMode. The title then keeps its layout text,
	 * and nextStep never passes on an account.
	 */
	AuthMethod authMethod = AuthMethod.None;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null)
		{
			Bundle b = getArguments();
			
			// get user data
			if (b.containsKey("FirstName"))
			{				
				userFirstName = b.getString("FirstName");		
			}
			if (b.containsKey("LastName"))
			{			
				userLastName = b.getString("LastName");
			}
			if (b.containsKey("UserEmail"))
			{	
				userEmail = b.getString("UserEmail");
			}	  
			if (b.containsKey("FragmentMode"))
			{					
				// The string must be the exact name of an AuthMethod constant, otherwise
				// Enum.valueOf throws IllegalArgumentException and fragment creation fails.
				authMethod = AuthMethod.valueOf(b.getString("FragmentMode"));
			} 
			if (b.containsKey("Token"))
			{					
				token = b.getString("Token");
			} 
		}
	}
	
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_signup_with_social_confirm, container, false);	
		
		// Reads authMethod, so it relies on onCreate having parsed the arguments before the view
		// is built.
		switch (authMethod)
		{
			case Facebook:
				TextView txtLogo = (TextView)view.findViewById(R.id.text_under_logo);
				txtLogo.setText(R.string.facebook_sign_up_title);
				break;
				
			case GooglePlus:
				txtLogo = (TextView)view.findViewById(R.id.text_under_logo);
				txtLogo.setText(R.string.google_sign_up_title);
				break;
				
			case LinkedIn:
				txtLogo = (TextView)view.findViewById(R.id.text_under_logo);
				txtLogo.setText(R.string.linked_in_sign_up_title);
				break;
	
			default:
				break;
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// fill data
		first.setText(userFirstName);
		last.setText(userLastName);
		// The email comes from the social account, so the field is disabled, its clear icon is
		// hidden and its text is greyed.
		email.setEnabled(false);
		email.hideImageX(true);
		email.setText(userEmail);
		email.setTextColor(getResources().getColor(R.color.swagDarkGrey));
		
		next = (Button) view.findViewById(R.id.create_account);
		next.setOnClickListener(nextClickListener);
	}
	
	@Override
	public void nextStep()
	{
		// Invalid input only re-enables the form; no profile is built and nothing is sent.
		if(!validateFields())
		{
			setEnable(true);
		}
		else
		{
			final UserProfile user = new UserProfile();
			
			// When no company is picked from the list, the typed company name is sent instead,
			// with CompanyId set to 0.
			if (company.getCurrentSelectedCompany() != null)
			{
				user.CompanyId = company.getCurrentSelectedCompany().Id;
			}
			else
			{
				user.CompanyName = companyString;
				user.CompanyId = 0;
			}

			user.Title = titleString;
			user.Email = email.getText().toString();
			user.FirstName = firstString;
			user.LastName = lastString;
			// A text match against the localized "mobile" string, so the result depends on the
			// wording of the phone-type label.
			user.IsPhoneMobile = phoneType.getText().toString().contains(getString(R.string.mobile));
			// The number is combined with the selected country code before it is stored.
			user.Phone = Country.formatPhoneNumber(countryCodeString, phone.getText().toString());
			user.referralCode = invitationCode.getText().toString();
			user.RoleId = UserRole.toInt(UserRole.Client);
			user.MailList = mailList.isChecked();
			
			switch (authMethod)
			{
				case Facebook:
				case GooglePlus:
				case LinkedIn:
					iSignUpActivity.onCreateAccountWithSocialNetworkButtonClicked(authMethod, token, user);
					break;
		
				// For None, a valid form ends here and nothing is sent.
				default:
					break;
			}			
		}
	}
	
	@Override
	public void onStart()
	{
		// Reports the screen to the app's tracker under "Social Sign Up" each time the fragment
		// starts.
		super.onStart();
		((SWAGUtilsApp)this.getActivity().getApplication()).sendTracker("Social Sign Up");	
	}	
}
