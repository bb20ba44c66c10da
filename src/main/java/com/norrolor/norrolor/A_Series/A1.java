/*
 * Runs a full-screen welcome screen whose single fragment serves as both the login form and the
 * sign-up form. Each edit to the email, password or name fields updates a string mirror and
 * re-runs checkFieldValidity, which picks the visible button from the userExist flag. A valid
 * email posts a customer lookup on the Otto bus. A successful lookup animates the form into login
 * mode through showForgotPassword, and a failed one animates it into sign-up mode through
 * showTextFields. Login and create-customer requests also go over the bus, which the fragment
 * registers with from onStart to onStop, and the @Subscribe handlers turn each reply into
 * navigation or field error hints.
 */
package com.norrolor.norrolor.A_Series;

import Tools.SHLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.D_Series.D7;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.main.RootActivity;
import com.norrolor.norrolor.main.WelcomeFragment;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.CreateCustomerEvent;
import com.norrolor.norrolor.net.rest_events.GetCustomerInfoEvent;
import com.norrolor.norrolor.net.rest_events.LoginEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.TextViewPlus;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class A1 extends FragmentActivity {

   /**
    * Tag for SHLog entries, shared by the nested fragment's error logging.
    */
   private final static String TAG = "A1";

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      // Hides the status bar for the whole welcome and login flow.
      getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

      // The frame is built in code and given the login_activity id so the fragment transaction
      // below has a container to add into.
      FrameLayout frame = new FrameLayout( this );
      frame.setId( R.id.login_activity );

      setContentView( frame, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

      // A restored activity gets its LoginFragment back from the fragment manager.
      if( savedInstanceState == null ) {
         LoginFragment newFragment = new LoginFragment();
         FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
         // Runs only on a fresh start, so a restored activity never ends up with two stacked
         // LoginFragments.
         ft.add( R.id.login_activity, newFragment ).commit();
      }

   }

   /**
    * Pager adapter over a list that only initFragments fills; until that call the adapter reports
    * zero pages.
    */
   private static class RootPagerAdapter extends FragmentStatePagerAdapter {

      List<WelcomeFragment> welcomeFragments;

      public RootPagerAdapter( FragmentManager fm )
      {
         super( fm );
      }

      /**
       * Builds a fresh list holding one WelcomeFragment, so a second call replaces the pages
       * rather than adding to them.
       */
      void initFragments( ){
         welcomeFragments = new ArrayList<>();

         WelcomeFragment fragment = new WelcomeFragment();

         Bundle args = new Bundle();
         // The page image is passed as a drawable resource id under the key "image".
         args.putInt( "image", R.drawable.welcome_4 );
         fragment.setArguments( args );

         welcomeFragments.add( fragment );
      }

      @Override
      public Fragment getItem( int position )
      {
         // With the single page built by initFragments, position 0 returns that fragment and any
         // higher position returns null.
         return position < getCount() ? welcomeFragments.get( position ) : null;
      }

      @Override
      public int getCount()
      {
         // The null check lets the pager query the count before initFragments has run.
         return welcomeFragments == null ? 0 : welcomeFragments.size();
      }

   }

   /**
    * One form handles both flows: userExist selects login mode (email and password) or sign-up
    * mode (all four fields), and the bus subscribers below switch between them.
    */
   public static class LoginFragment extends Fragment {
      /**
       * Recomputed by checkFieldValidity on each relevant edit; validLastName is also set by the
       * last-name enter-key handler.
       */
      boolean validEmail = false;
      boolean validPassword = false;
      boolean validFirstName = false;
      boolean validLastName = false;

      /**
       * Becomes true after a successful customer lookup or a 4002/4003 failure code, and false
       * after a failed lookup; checkFieldValidity reads it to choose login or sign-up buttons.
       */
      boolean userExist;

      /**
       * Plain-text mirrors of the fields, updated by the text watchers; they start empty so the
       * length checks never meet null.
       */
      String email = "";
      String password = "";
      String firstName = "";
      String lastName = "";
      /**
       * Holds the email text captured by checkFocus just before an invalid email is cleared, so
       * the next focus on the email field can put it back for editing.
       */
      String incompleteEmail;

      /**
       * Receives the working first and last names copied from a successful customer lookup.
       */
      Customer mCustomer;

      //xml variables
      EditText emailTextField,passwordTextField,firstNameTextField,lastNameTextField;
      TextViewPlus loginGreen, login, signUp, signUpGreen, forgotPassword;
      TextView alreadyHaveAccount, greeting;
      LinearLayout greetingContainer;
      RelativeLayout loginDetails;
      ViewPager viewPager;
      ImageButton cancel;

      /**
       * Set in onAttach and used for colours, keyboard calls and intents, so those calls need the
       * fragment to be attached.
       */
      private Activity mActivity;
      private Context mContext;

      Bus bus;
      RootPagerAdapter pagerAdapter;
      ActivitySpinner progress;
      /**
       * Kept as a field so setLoginAlpha can cancel every pending hide runnable at once with
       * removeCallbacksAndMessages(null).
       */
      Handler hideHandler = new Handler();

      @Override
      public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
      {
         // attachToRoot is false because the fragment manager adds the returned view to the
         // container itself.
         View contentView = inflater.inflate( R.layout.fragment_login, container, false );

         cancel = (ImageButton) contentView.findViewById( R.id.cancel );
         loginDetails = (RelativeLayout) contentView.findViewById( R.id.login_details );
         passwordTextField = (EditText) contentView.findViewById( R.id.password );
         forgotPassword = (TextViewPlus) contentView.findViewById( R.id.forgot_password );
         greetingContainer = (LinearLayout) contentView.findViewById( R.id.greeting_container );
         greeting = (TextView) contentView.findViewById( R.id.greeting );
         alreadyHaveAccount = (TextView) contentView.findViewById( R.id.alreadyHaveAccount );
         emailTextField = (EditText) contentView.findViewById( R.id.email );
         firstNameTextField = (EditText) contentView.findViewById( R.id.first_name );
         lastNameTextField = (EditText) contentView.findViewById( R.id.last_name );
         login = (TextViewPlus) contentView.findViewById( R.id.login );
         loginGreen = (TextViewPlus) contentView.findViewById( R.id.loginGreen );
         signUp = (TextViewPlus) contentView.findViewById( R.id.signup );
         signUpGreen = (TextViewPlus) contentView.findViewById( R.id.signupGreen );
         viewPager = (ViewPager) contentView.findViewById( R.id.welcome_pager );

         mCustomer = new Customer();

         // Uses the child fragment manager because the welcome pages are nested inside this
         // fragment, not the activity.
         pagerAdapter = new RootPagerAdapter( getChildFragmentManager() );
         pagerAdapter.initFragments();
         viewPager.setAdapter( pagerAdapter );

         emailTextField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
               // The mirror is updated on every keystroke, but the lookup runs only while the
               // whole text passes isEmailValid, so each further keystroke on a still-valid
               // address posts another lookup.
               email = s.toString();

               if( Resources.isEmailValid( s.toString() ) ) {
                  checkCustomer();
                  checkFieldValidity();
               }
            }

            @Override
            public void afterTextChanged( Editable s )
            {
               String result = s.toString().replaceAll( " ", "" );
               if( !s.toString().equals( result ) ) {
                  emailTextField.setText( result );
                  emailTextField.setSelection( result.length() );
               }
            }
         } );

         emailTextField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
               // Restores the snapshot only once, then clears it so later focus changes keep
               // whatever the user has typed since.
               if( hasFocus && incompleteEmail != null ) {
                  emailTextField.setText( incompleteEmail );
                  incompleteEmail = null;
               }
            }
         } );

         passwordTextField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
               password = s.toString();

               checkFieldValidity();
            }

            @Override
            public void afterTextChanged( Editable s )
            {

            }
         } );

         passwordTextField.setImeOptions( EditorInfo.IME_ACTION_NEXT );

         // Each focus listener in this chain validates the previous field when its own field gains
         // focus and validates itself when it loses focus, so moving forward through the form
         // checks each field in turn.
         passwordTextField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
               if( hasFocus ) {
                  // The email check fails when the address is invalid, which clears the email
                  // field and shows the error hint in green.
                  checkFocus( emailTextField, getResources().getString( R.string.email ), getResources().getString( R.string.enter_a_valid_email ), !Resources.isEmailValid( email ) );
               } else {
                  // A password fails at five characters or fewer: "abcde" (length 5) is cleared,
                  // while "abcdef" (length 6) passes.
                  checkFocus( passwordTextField, getResources().getString( R.string.password ), getResources().getString( R.string.invalid_password ), 5 >= password.length() );
               }
            }
         } );

         firstNameTextField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
               if( hasFocus ) {
                  checkFocus( passwordTextField, getResources().getString( R.string.password ), getResources().getString( R.string.invalid_password ), 5 >= password.length() );
               } else {
                  // The first-name check fails only on empty text and shows the plain field label
                  // as its error hint.
                  checkFocus( firstNameTextField, getResources().getString( R.string.first_name ), getResources().getString( R.string.first_name ), firstName.length() == 0 );
               }
            }
         } );

         firstNameTextField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
               firstName = s.toString();

               checkFieldValidity();
            }

            @Override
            public void afterTextChanged( Editable s )
            {

            }
         } );

         lastNameTextField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {

               if( hasFocus ) {
                  checkFocus( firstNameTextField, getResources().getString( R.string.first_name ), getResources().getString( R.string.first_name ), firstName.length() == 0 );
               } else {
                  checkFocus( lastNameTextField, getResources().getString( R.string.last_name ), getResources().getString( R.string.last_name ), lastName.length() == 0 );
               }
            }
         } );

         lastNameTextField.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
               // Acts only on the key-up half of Enter, so one press validates once; returning
               // false lets the event continue to the field's default handling.
               if( keyCode == KeyEvent.KEYCODE_ENTER ) {
                  if( event.getAction() == KeyEvent.ACTION_UP ) {
                     // This flag is overwritten by the next checkFieldValidity run, which
                     // recomputes validLastName from the text length.
                     validLastName = checkFocus( lastNameTextField, getResources().getString( R.string.last_name ), getResources().getString( R.string.last_name ), lastName.length() == 0 );
                  }
               }
               return false;
            }
         } );

         lastNameTextField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
               lastName = s.toString();

               checkFieldValidity();
            }

            @Override
            public void afterTextChanged( Editable s )
            {

            }
         } );

         // Every button's behaviour lives in a TextViewPlus.Action; in all five actions below only
         // up() does any work.
         forgotPassword.applyFade( true, forgotPasswordButtonPress() );

         login.applyFade( true, loginButtonPress() );

         loginGreen.applyFade( true, loginGreenButtonPress() );

         signUp.applyFade( true, signUpButtonPress() );

         signUpGreen.applyFade( true, signUpGreenButtonPress() );

         cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
               // Fades the login details out over 250 ms; the login background is reset once that
               // same 250 ms has passed.
               setLoginAlpha( false );

               new Handler().postDelayed( new Runnable() {
                  @Override
                  public void run()
                  {
                     login.setBackgroundColor( ContextCompat.getColor( mActivity, R.color.sh_green ) );
                  }
               }, 250 );
               // Uses loginDetails only for its window token, to close whichever keyboard is open.
               hideSoftKeyboard( mActivity, loginDetails );
            }
         } );

         // The greeting and forgot-password link start invisible; showForgotPassword fades them in
         // when login mode is entered.
         greetingContainer.setAlpha( 0 );
         forgotPassword.setAlpha( 0 );


         return contentView;
      }

      @Override
      public void onStart()
      {

         // Registers in onStart and unregisters in onStop, so the @Subscribe handlers get bus
         // events only while the fragment is started; errors are logged so the fragment still
         // starts.
         try {
            bus = APIBus.getInstance();
            bus.register( this );
         } catch( Exception e ) {
            SHLog.e( TAG, e.toString() );
         }
         SHAnalytics.reportWelcomeSeenToAnalytics();     // Report Welcome:Seen to SH Analytics
         super.onStart();
      }

      @Override
      public void onStop()
      {

         // bus stays null if APIBus.getInstance threw in onStart, so there is nothing to
         // unregister.
         if( bus != null ) {
            try {
               bus.unregister( this );
            } catch( Exception e ) {
               SHLog.e( TAG, e.toString() );
            }
         }
         super.onStop();
      }

      @Override
      public void onAttach( Context context )
      {
         super.onAttach( context );
         mContext = context;
         // The cast requires the host context to be an Activity.
         mActivity = (Activity) context;
      }


      private TextViewPlus.Action forgotPasswordButtonPress()
      {
         return new TextViewPlus.Action() {
            @Override
            public void up()
            {
               // Passes the current email mirror under "EXTRA_EMAIL", which may be empty or only
               // partly typed.
               Intent intent = new Intent( mActivity, D7.class );
               intent.putExtra( "EXTRA_EMAIL", email );
               startActivity( intent );
               mActivity.overridePendingTransition( R.anim.right_slide_in, R.anim.left_exit_slide_out );
            }

            @Override
            public void down()
            {
            }
         };
      }


      private TextViewPlus.Action loginButtonPress()
      {
         return new TextViewPlus.Action() {
            @Override
            public void up()
            {
               // The grey login and sign-up buttons behave the same way: they reveal the form and
               // focus the email field. The customer lookup decides the mode later.
               setLoginAlpha( true );

               emailTextField.requestFocus();
               showSoftKeyboard( mActivity, emailTextField );
            }

            @Override
            public void down()
            {

            }
         };
      }


      private TextViewPlus.Action loginGreenButtonPress()
      {
         return new TextViewPlus.Action() {
            @Override
            public void up()
            {

               // The spinner is hidden again in onLoginSuccess or onLoginFailure.
               showSpinnerView();

               LoginEvent.LoginOpts opts = new LoginEvent.LoginOpts(
                       email,
                       password
               );
               // The replies arrive through onLoginSuccess (LoginEvent.OnLoaded) and
               // onLoginFailure (LoginEvent.OnLoadingError) below.
               bus.post( new LoginEvent.OnLoadingStart( opts ) );
            }

            @Override
            public void down()
            {

            }
         };
      }


      private TextViewPlus.Action signUpButtonPress()
      {
         return new TextViewPlus.Action() {
            @Override
            public void up()
            {
               setLoginAlpha( true );

               emailTextField.requestFocus();
               showSoftKeyboard( mActivity, emailTextField );
            }

            @Override
            public void down()
            {

            }
         };
      }


      private TextViewPlus.Action signUpGreenButtonPress()
      {
         return new TextViewPlus.Action() {
            @Override
            public void up()
            {
               showSpinnerView();
               // Sends all four field mirrors; the replies arrive through onCreateCustomerSuccess
               // and onCreateCustomerFailure.
               bus.post( new CreateCustomerEvent.OnLoadingStart( new CreateCustomerEvent.CreateCustomerOpts(
                       email,
                       password,
                       firstName,
                       lastName ) ) );

            }

            @Override
            public void down()
            {

            }
         };
      }


      /**
       * Returns true when failsOn is false. Otherwise it clears the field, shows the error as a
       * green hint and returns false. For the email field, the text is captured into
       * incompleteEmail before any clearing.
       */
      private boolean checkFocus( EditText view, String normal, String error, Boolean failsOn )
      {
         if( view == emailTextField ) incompleteEmail = view.getText().toString();
         if( failsOn ) {
            view.setHintTextColor( ContextCompat.getColor( mActivity, R.color.sh_green ) );
            view.setText( "" );
            view.setHint( error );
            return false;
         } else {
            return true;
         }
      }


      private void showSpinnerView()
      {
         // Creates a new spinner on every call; hideSpinnerView stops only the most recently
         // created one.
         progress = new ActivitySpinner( mContext, true );
         progress.setLoadingGreenGreyArrow();
      }


      private void hideSpinnerView()
      {
         progress.stopAnimation();
      }


      /**
       * Switches to sign-up mode over 250 ms. The greeting margins shrink from 14 to 0 px while
       * the greeting fades out, the name fields grow from 0 to 40 dp and fade in, and the
       * forgot-password link fades out.
       */
      private void showTextFields()
      {
         passwordTextField.setImeOptions( EditorInfo.IME_ACTION_NEXT );

         final ViewGroup.LayoutParams firstNameParams = firstNameTextField.getLayoutParams();
         final ViewGroup.LayoutParams lastNameParams = lastNameTextField.getLayoutParams();
         // Converts 40 dp to pixels: at density 2.0 the full height is 80 px, so at
         // interpolatedTime 0.5 each name field is 40 px tall.
         final int nameHeight = (int) ( 40 * mActivity.getResources().getDisplayMetrics().density );

         // Cancels any transition still running in the other direction, so the two sets of
         // animations do not drive the same views at once.
         alreadyHaveAccount.clearAnimation();
         greetingContainer.clearAnimation();
         firstNameTextField.clearAnimation();
         lastNameTextField.clearAnimation();

         Animation alreadyHaveAccountAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               LinearLayout.MarginLayoutParams mlp = (LinearLayout.MarginLayoutParams) alreadyHaveAccount.getLayoutParams();
               // The bottom margin goes from 14 to 0 px (7 px at the halfway point); these values
               // are raw pixels and are not scaled by density.
               mlp.setMargins( 0, 0, 0, (int) ( 14 - 14 * interpolatedTime ) );
               alreadyHaveAccount.setLayoutParams( mlp );
               alreadyHaveAccount.requestLayout();
            }
         };

         Animation greetingAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               LinearLayout.MarginLayoutParams mlp = (LinearLayout.MarginLayoutParams) greeting.getLayoutParams();
               mlp.setMargins( 0, (int) ( 14 - 14 * interpolatedTime ), 0, 0 );
               greetingContainer.setAlpha( 1 - interpolatedTime );
               greeting.setLayoutParams( mlp );
               greetingContainer.requestLayout();
            }
         };

         Animation firstNameAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               firstNameParams.height = (int) ( nameHeight * interpolatedTime );
               firstNameTextField.setAlpha( interpolatedTime );
               firstNameTextField.setLayoutParams( firstNameParams );
               firstNameTextField.requestLayout();
            }
         };

         Animation lastNameAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               lastNameParams.height = (int) ( nameHeight * interpolatedTime );
               lastNameTextField.setAlpha( interpolatedTime );
               lastNameTextField.setLayoutParams( lastNameParams );
               lastNameTextField.requestLayout();
            }
         };

         Animation forgotPasswordAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               forgotPassword.setAlpha( 1 - interpolatedTime );
               forgotPassword.requestLayout();
            }
         };

         // All five durations match, so the parts of the transition finish together.
         greetingAnimation.setDuration( 250 );
         alreadyHaveAccountAnimation.setDuration( 250 );
         firstNameAnimation.setDuration( 250 );
         lastNameAnimation.setDuration( 250 );
         forgotPasswordAnimation.setDuration( 250 );

         alreadyHaveAccount.setAnimation( alreadyHaveAccountAnimation );
         greetingContainer.setAnimation( greetingAnimation );
         firstNameTextField.setAnimation( firstNameAnimation );
         lastNameTextField.setAnimation( lastNameAnimation );
         forgotPassword.setAnimation( forgotPasswordAnimation );
      }


      /**
       * Switches to login mode, the reverse of showTextFields: the greeting and forgot-password
       * link fade in, and the name fields collapse to zero height and fade out.
       */
      private void showForgotPassword()
      {
         login.setVisibility( View.VISIBLE );
         signUp.setVisibility( View.GONE );
         signUpGreen.setVisibility( View.INVISIBLE );
         // The password becomes the last visible field, so the keyboard action changes to Done.
         passwordTextField.setImeOptions( EditorInfo.IME_ACTION_DONE );

         final ViewGroup.LayoutParams firstNameParams = firstNameTextField.getLayoutParams();
         final ViewGroup.LayoutParams lastNameParams = lastNameTextField.getLayoutParams();

         final int nameHeight = (int) ( 40 * mActivity.getResources().getDisplayMetrics().density );

         alreadyHaveAccount.clearAnimation();
         greetingContainer.clearAnimation();
         firstNameTextField.clearAnimation();
         lastNameTextField.clearAnimation();
         forgotPassword.clearAnimation();

         Animation alreadyHaveAccountAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               LinearLayout.MarginLayoutParams mlp = (LinearLayout.MarginLayoutParams) alreadyHaveAccount.getLayoutParams();
               mlp.setMargins( 0, 0, 0, (int) ( 14 * interpolatedTime ) );
               alreadyHaveAccount.setLayoutParams( mlp );
               alreadyHaveAccount.requestLayout();
            }
         };

         Animation greetingAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               LinearLayout.MarginLayoutParams mlp = (LinearLayout.MarginLayoutParams) greeting.getLayoutParams();
               mlp.setMargins( 0, (int) ( 14 * interpolatedTime ), 0, 0 );
               greetingContainer.setAlpha( interpolatedTime );
               greeting.setLayoutParams( mlp );
               greetingContainer.requestLayout();
            }
         };

         Animation firstNameAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               // The height runs from nameHeight to 0, for example 80, 40 and 0 px at times 0, 0.5
               // and 1 on a density-2.0 screen.
               firstNameParams.height = (int) ( nameHeight - ( nameHeight * interpolatedTime ) );
               firstNameTextField.setAlpha( 1 - interpolatedTime );
               firstNameTextField.setLayoutParams( firstNameParams );
               firstNameTextField.requestLayout();
            }
         };

         Animation lastNameAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               lastNameParams.height = (int) ( nameHeight - ( nameHeight * interpolatedTime ) );
               lastNameTextField.setAlpha( 1 - interpolatedTime );
               lastNameTextField.setLayoutParams( lastNameParams );
               lastNameTextField.requestLayout();
            }
         };

         Animation forgotPasswordAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               forgotPassword.setAlpha( interpolatedTime );
               forgotPassword.requestLayout();
            }
         };

         alreadyHaveAccountAnimation.setDuration( 250 );
         greetingAnimation.setDuration( 250 );
         firstNameAnimation.setDuration( 250 );
         lastNameAnimation.setDuration( 250 );
         forgotPasswordAnimation.setDuration( 250 );

         alreadyHaveAccount.setAnimation( alreadyHaveAccountAnimation );
         greetingContainer.setAnimation( greetingAnimation );
         firstNameTextField.setAnimation( firstNameAnimation );
         lastNameTextField.setAnimation( lastNameAnimation );
         forgotPassword.setAnimation( forgotPasswordAnimation );
      }


      /**
       * Fades loginDetails in or out over 250 ms. Clearing the previous animation and the pending
       * hide runnables first keeps a quick fade-in from being undone by an earlier fade-out.
       */
      private void setLoginAlpha( final boolean fadeIn )
      {
         if( fadeIn ) SHAnalytics.reportWelcomeStartToAnalytics();     // Report Welcome:Start

         signUp.setVisibility( View.VISIBLE );
         loginDetails.clearAnimation();
         hideHandler.removeCallbacksAndMessages( null );

         Animation loginDetailsAnimation = new Animation() {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               if( fadeIn ) {
                  loginDetails.setVisibility( View.VISIBLE );
                  loginDetails.setAlpha( interpolatedTime );
               } else {
                  loginDetails.setAlpha( 1 - interpolatedTime );
                  // Each frame of a fade-out posts another runnable that sets the view to GONE 250
                  // ms later; the next setLoginAlpha call cancels any that are still pending.
                  hideHandler.postDelayed( new Runnable() {
                     @Override
                     public void run()
                     {
                        loginDetails.setVisibility( View.GONE );
                     }
                  }, 250 );
               }
               loginDetails.requestLayout();
            }
         };

         loginDetailsAnimation.setDuration( 250 );

         loginDetails.setAnimation( loginDetailsAnimation );
      }


      public static void hideSoftKeyboard( Activity activity, View view )
      {
         InputMethodManager imm = (InputMethodManager) activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
         // Hides the keyboard for the window the given view belongs to; flags 0 means no special
         // hide conditions.
         imm.hideSoftInputFromWindow( view.getApplicationWindowToken(), 0 );
      }


      public static void showSoftKeyboard( Activity activity, View view )
      {
         InputMethodManager imm = (InputMethodManager) activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
         // SHOW_IMPLICIT asks for the keyboard without forcing it to stay open.
         imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
      }


      @Subscribe
      public void onLoginSuccess( LoginEvent.OnLoaded loginEvent )
      {
         // Stores the response on the User singleton even when it is null, and reports the
         // analytics either way; only a non-null customer leads to the root activity.
         hideSpinnerView();
         Customer customer = loginEvent.getResponse();
         User.getInstance().setCustomer( customer );
         SHAnalytics.reportWelcomeCompeleteToAnalytics();   // Report Welcome:Complete to SH Analytics
         SHAnalytics.identifyCustomer( customer );
         if( customer != null ) {
            segueToRootActivity();
         }
      }


      @Subscribe
      public void onLoginFailure( LoginEvent.OnLoadingError loginEvent )
      {
         hideSpinnerView();
         // The error message is parsed for its "code" value, and handleFailure turns that number
         // into form changes.
         handleFailure( Resources.parseFailureResponse( loginEvent.getErrorMessage(), "code" ) );
         SHAnalytics.reportWelcomeCompeleteToAnalytics();   // Report Welcome:Complete to SH Analytics
      }


      @Subscribe
      public void onCreateCustomerSuccess( CreateCustomerEvent.OnLoaded customerEvent )
      {
         hideSpinnerView();
         Customer customer = customerEvent.getResponse();
         User.getInstance().setCustomer( customer );
         SHAnalytics.reportWelcomeCompeleteToAnalytics();   // Report Welcome:Complete to SH Analytics
         SHAnalytics.identifyCustomer( customer );
         // Starts RootActivity without animation and then A6 on top of it with the slide
         // transition; unlike segueToRootActivity, this path does not finish the hosting activity.
         if( customer != null && mActivity != null ) {
            Intent i = new Intent( mActivity, RootActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
            startActivity( i );
            startActivity( new Intent( mActivity, A6.class ) );
            mActivity.overridePendingTransition( R.anim.right_slide_in, R.anim.left_exit_slide_out );
         }
      }


      @Subscribe
      public void onCreateCustomerFailure( CreateCustomerEvent.OnLoadingError customerEvent )
      {
         SHLog.e(TAG, "onCreateCustomerFailure: " + customerEvent);
         hideSpinnerView();
         handleFailure( Resources.parseFailureResponse( customerEvent.getErrorMessage(), "code" ) );
         SHAnalytics.reportWelcomeCompeleteToAnalytics();   // Report Welcome:Complete to SH Analytics
      }


      /**
       * Handles failure codes: 4002 and 4003 switch to login mode with a greeting built from the
       * typed first name, 4004 and 4005 clear the email with a server hint, 4006 clears the
       * password with a hint, and any other code changes nothing.
       */
      private void handleFailure( int serverCode )
      {
         // Returns before touching views or resources if the fragment was never attached.
         if( mActivity == null ) return;

         switch( serverCode ) {
            case 4002:
            case 4003:
               userExist = true;
               greeting.setText( String.format( "%s %s!", getString( R.string.greeting ), firstName ) );
               showForgotPassword();
               checkFieldValidity();
               break;
            case 4004:
               email = "";
               emailTextField.setHintTextColor( ContextCompat.getColor( mActivity, R.color.sh_green ) );
               emailTextField.setText( "" );
               emailTextField.setHint( getResources().getString( R.string.server_4004 ) );
               new Handler().postDelayed( new Runnable() {
                  @Override
                  public void run()
                  {
                     // The isAdded check skips navigation if the fragment was detached during the
                     // one-second delay.
                     if( isAdded() ) segueToRootActivity();
                  }
               }, 1000 );
               break;
            case 4005:
               email = "";
               emailTextField.setHintTextColor( ContextCompat.getColor( mActivity, R.color.sh_green ) );
               emailTextField.setText( "" );
               emailTextField.setHint( getResources().getString( R.string.server_4005 ) );
               break;
            case 4006:
               password = "";
               passwordTextField.setText( "" );
               passwordTextField.setHintTextColor( ContextCompat.getColor( mActivity, R.color.sh_green ) );
               passwordTextField.setHint( mActivity.getResources().getString( R.string.server_4006 ) );
               break;
            default:
               break;
         }
      }


      private void checkCustomer()
      {
         // Looks up the customer by the current email; the reply goes to onCustomerInfoSuccess or
         // onCustomerInfoFailure.
         bus.post( new GetCustomerInfoEvent.OnLoadingStart( new GetCustomerInfoEvent.InfoOpts( email ) ) );
      }


      @Subscribe
      public void onCustomerInfoSuccess( GetCustomerInfoEvent.OnLoaded infoEvent )
      {
         Customer customer = infoEvent.getResponse();
         mCustomer.setWorkingFirstName( customer.getFirstName() );
         mCustomer.setWorkingLastName( customer.getLastName() );
         greeting.setText( String.format( "%s %s!", getString( R.string.greeting ), customer.getFirstName() ) );
         // Animates only when moving from sign-up to login mode, so repeated successful lookups
         // while typing do not restart the transition.
         if( !userExist ) showForgotPassword();
         userExist = true;
         checkFieldValidity();
      }


      @Subscribe
      public void onCustomerInfoFailure( GetCustomerInfoEvent.OnLoadingError infoEvent )
      {
         // Animates only when leaving login mode; while userExist is still false, for example at
         // first, a failed lookup changes only the buttons.
         if( userExist ) showTextFields();
         userExist = false;
         checkFieldValidity();
      }


      /**
       * In login mode the green login button needs a valid email and a password longer than 5
       * characters. In sign-up mode the green sign-up button also needs both names; with a valid
       * email, password "secret1", first name "A" and an empty last name, only the grey sign-up
       * button shows.
       */
      private void checkFieldValidity()
      {

         validEmail = Resources.isEmailValid( email );
         // Requires at least 6 characters, the same limit the password focus check enforces.
         validPassword = 5 < password.length();
         validFirstName = firstName.length() > 0;
         validLastName = lastName.length() > 0;

         if( userExist ) {

            signUp.setVisibility( View.INVISIBLE );
            signUpGreen.setVisibility( View.INVISIBLE );
            if( validEmail && validPassword ) {
               loginGreen.setVisibility( View.VISIBLE );
               login.setVisibility( View.GONE );
            } else {
               login.setVisibility( View.VISIBLE );
               loginGreen.setVisibility( View.GONE );
            }
         } else {
            login.setVisibility( View.GONE );
            loginGreen.setVisibility( View.GONE );
            if( validEmail && validPassword && validFirstName && validLastName ) {
               signUpGreen.setVisibility( View.VISIBLE );
               signUp.setVisibility( View.INVISIBLE );
            } else {
               signUpGreen.setVisibility( View.GONE );
               signUp.setVisibility( View.VISIBLE );
            }
         }
      }


      /**
       * Opens RootActivity and finishes the hosting activity, so Back does not return to the login
       * screen.
       */
      private void segueToRootActivity()
      {
         Bundle arguments = new Bundle();
         Intent intent = new Intent( mActivity, RootActivity.class );
         intent.putExtras( arguments );
         startActivity( intent );
         // The transition override is applied after startActivity and before finish so it applies
         // to this switch.
         mActivity.overridePendingTransition( R.anim.right_slide_in, R.anim.left_exit_slide_out );
         mActivity.finish();
      }
   }
}
