/*
 * Gives typed access to the private shared-preferences file "MatchesPrefs". Read accessors return
 * fields bound to a key and a default, which is an empty string for the four text keys and false
 * for needRefresh. edit() returns an editor whose fields chain back to it, so several puts are
 * written together by one apply(), as the preferences fragment does. The readers and the editor
 * must use the same key strings, or a reader sees only its default.
 */
package com.fenratix;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class MatchesPrefs_ extends SharedPreferencesHelper {
  
  
  
  public MatchesPrefs_(Context context) {
    // MODE_PRIVATE limits the file to this app.
    super(context.getSharedPreferences("MatchesPrefs", Context.MODE_PRIVATE));
  }
  
  public MatchesPrefsEditor_ edit() {
    return new MatchesPrefsEditor_(getSharedPreferences());
  }
  
  public StringPrefField what() {
    return stringField("what", "");
  }
  
  public StringPrefField where() {
    return stringField("where", "");
  }
  
  public StringPrefField industry() {
    return stringField("industry", "");
  }
  
  public StringPrefField company() {
    return stringField("company", "");
  }
  
  public BooleanPrefField needRefresh() {
    return booleanField("needRefresh", false);
  }
  
  public static final class MatchesPrefsEditor_
      extends EditorHelper<MatchesPrefs_.MatchesPrefsEditor_> {
    
    /**
     * Package-private, so code outside the package gets an editor only through edit().
     */
    MatchesPrefsEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public StringPrefEditorField<MatchesPrefs_.MatchesPrefsEditor_> what() {
      return stringField("what");
    }
    
    public StringPrefEditorField<MatchesPrefs_.MatchesPrefsEditor_> where() {
      return stringField("where");
    }
    
    public StringPrefEditorField<MatchesPrefs_.MatchesPrefsEditor_> industry() {
      return stringField("industry");
    }
    
    public StringPrefEditorField<MatchesPrefs_.MatchesPrefsEditor_> company() {
      return stringField("company");
    }
    
    public BooleanPrefEditorField<MatchesPrefs_.MatchesPrefsEditor_> needRefresh() {
      return booleanField("needRefresh");
    }
    
  }
  
}
