/*
 * Defines the message emoticons and renders their text shortcuts in a message as inline images.
 * Each constant resolves a drawable id and a localized shortcut-string id when the enum loads. The
 * static block at the end then joins every shortcut into one alternation regex and builds a map
 * from shortcut text to drawable id. getMessageWithUTF8Emoticons scans a message with that regex
 * and attaches an image span over each match, sized from the screen density cached on first use.
 */
package com.lanvino.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds available emoticons for messages. The key is a whitespace-delimited string of emoticon's 
 * shortcut(s).
 */
public enum EMessageEmoticon
{
    Laugh ("emo_laughing", "tEmoLaughing"),
    LaughCry ("emo_laughing_crying", "tEmoLaughingCrying"),
    Smile ("emo_smile", "tEmoSmile"),   
    BigGrin ("emo_biggrin", "tEmoBigGrin"),
    Sad ("emo_sad", "tEmoSad"),
    Wink ("emo_winking", "tEmoWinking"),
    WinkTongue ("emo_winking_tongue", "tEmoWinkingTongue"),
    Cool ("emo_cool", "tEmoCool"),
    Surprised ("emo_surprised", "tEmoSurprised"),
    Crying ("emo_crying", "tEmoCrying"),
    Sweating ("emo_sweating", "tEmoSweating"),
    Speechless ("emo_speechless", "tEmoSpeechless"),
    Kiss ("emo_kiss", "tEmoKiss"),
    Cheeky ("emo_tongueout", "tEmoTongueOut"),
    ExtraCheeky ("emo_tongueout_wink", "tEmoTongueOutWink"),
    Blushing ("emo_shy", "tEmoShy"),
    Wondering ("emo_wonder", "tEmoWonder"),
    Sleepy ("emo_sleep", "tEmoSleep"),
    Dull ("emo_dull", "tEmoDull"),
    InLove ("emo_inlove", "tEmoInLove"),
    FingersCrossed ("emo_fingers", "tEmoFingers"),
    Angry ("emo_angry", "tEmoAngry"),
    Angel ("emo_angel", "tEmoAngel"),
    Devil ("emo_devil", "tEmoDevil"),
    Doh ("emo_doh", "tEmoDoh"),
    Driving ("emo_driving", "tEmoDriving"),
    Emo ("emo_emo", "tEmoEmo"),
    Envious ("emo_envious", "tEmoEnvious"),
    Evil ("emo_evil", "tEmoEvil"),
    Eyes ("emo_eyes", "tEmoEyes"),
    Facepalm ("emo_facepalm", "tEmoFacepalm"),
    Highfive ("emo_highfive", "tEmoHighfive"),
    Lalala ("emo_lalala", "tEmoLalala"),
    LipsSealed ("emo_lipssealed", "tEmoLipsSealed"),
    Mmm ("emo_mmm", "tEmoMmm"),
    Nerd ("emo_nerd", "tEmoNerd"),
    OnCall ("emo_oncall", "tEmoOnCall"),
    Party ("emo_party", "tEmoParty"),
    ReallySad ("emo_really_sad", "tEmoReallySad"),
    Screaming ("emo_screaming", "tEmoScreaming"),
    SmileSmirk ("emo_smile_smirk", "tEmoSmileSmirk"),
    Smirking ("emo_smirking", "tEmoSmirking"),
    Steam ("emo_steam", "tEmoSteam"),
    Terrified ("emo_terrified", "tEmoTerrified"),
    Terror ("emo_terror", "tEmoTerror"),
    TooMuchInfo ("emo_toomuchinfo", "tEmoTooMuchInfo"),
    UnderPressure ("emo_under_pressure", "tEmoUnderPressure"),
    Wait ("emo_wait", "tEmoWait"),
    What ("emo_what", "tEmoWhat"),
    Whew ("emo_whew", "tEmoWhew"),
    Wonder ("emo_wonder", "tEmoWonder"),
    Worried ("emo_worried", "tEmoWorried"),
    Yawn ("emo_yawn", "tEmoYawn"),
    Beer ("emo_beer", "tEmoBeer"),
    Cake ("emo_cake", "tEmoCake"),
    Cash ("emo_cash", "tEmoCash"),
    Coffee ("emo_coffee", "tEmoCoffee"),
    Drink ("emo_drink", "tEmoDrink"),
    Heart ("emo_heart", "tEmoHeart"),
    Muscle ("emo_muscle", "tEmoMuscle"),
    Music ("emo_music", "tEmoMusic"),
    Pizza ("emo_pizza", "tEmoPizza"),
    Rain ("emo_rain", "tEmoRain"),
    Star ("emo_star", "tEmoStar"),
    Sun ("emo_sun", "tEmoSun"),
    Time ("emo_time", "tEmoTime"),
    Yes ("emo_yes", "tEmoYes"),
    No ("emo_no", "tEmoNo"),
    Handshake("emo_handshake", "tEmoHandshake"),
    Clapping("emo_clapping", "tEmoClapping");
    
    
    
    private int mResId;
    private int mRegExStringId;
    private boolean mHidden;
    /**
     * Cached screen density; zero means it has not yet been read, and it is filled from the first
     * context that renders a match.
     */
    private static float mDensity;

    EMessageEmoticon(String drawableName, String shortcut) 
    {
    	this(drawableName, shortcut, false);
    }
    
    EMessageEmoticon(String drawableName, String shortcut, boolean hidden) 
    {
    	// Resource ids are looked up by name at class load, once per constant.
    	mResId = Utils.getResourceDrawableId(drawableName);
        mRegExStringId = Utils.getResourceStringId(shortcut);
        mHidden = hidden;
    }
   
    //The regex pattern used to recognize emoticons strings
    private static Pattern mEmoticonPattern;
    
    //Hashmap to translate received emoticon text into images
    private static Map<String, Integer> mEmoticonMap= new HashMap<String, Integer>();
    
    //Create the emoticon matching pattern
    private static void compileEmoticons()
    {
        // The pattern is an alternation of quoted shortcuts in declaration order. Java tries
        // alternatives from left to right, so when one shortcut is a prefix of one declared later,
        // the earlier, shorter one wins at that position.
        StringBuilder builder = new StringBuilder();
        
        //Add the emoticons to the pattern
        for (EMessageEmoticon emoticon : values()) 
        {
        	// Splits on each single whitespace character, so one localized string can hold several
        	// shortcuts for one image; two adjacent spaces would yield an empty token.
        	String[] emoStrings = emoticon.getRegExString().split("\\s");
        	Integer emoResId = emoticon.getResId();
        	for (int i=0; i < emoStrings.length; i++)
        	{
        		// Pattern.quote makes regex metacharacters such as parentheses match literally.
        		// Example: tokens a and b give \Qa\E|\Qb\E once the leading pipe is removed.
        		builder.append("|").append(Pattern.quote(emoStrings[i]));
        		// A token shared by two emoticons maps to the later one's drawable, while the
        		// regex still matches it.
        		mEmoticonMap.put(emoStrings[i], emoResId);
        	}
        }
        
        //Delete initial pipe
        builder.deleteCharAt(0);
        
        // The pattern and map are built once from the strings current at class load, and they are
        // not rebuilt afterwards.
        mEmoticonPattern = Pattern.compile(builder.toString());        
    }
    
    /**
     * Returns chat message with recognised emoticon strings rendered as emoticon images. Uses the
     * large emoticon size.
     * @param inputText The input text with potential emoticon strings
     * @return The chat text with emoticon images replacing emoticon strings
     */
    public static CharSequence getMessageWithUTF8Emoticons(Context context, String inputText)
    {
        return getMessageWithUTF8Emoticons(context, inputText, true);
    }
        
    /**
     * Returns chat message with recognised emoticon strings rendered as emoticon images.
     * @param inputText The input text with potential emoticon strings
     * @param largeEmoticon Indicates whether large emoticon size should be used 
     * @return The chat text with emoticon images replacing emoticon strings
     */
    public static CharSequence getMessageWithUTF8Emoticons(Context context, String inputText, boolean largeEmoticon)
    {
        // Null input returns an empty plain string with no spans.
        CharSequence result = "";
        
        if (inputText != null)
        	result = new SpannableStringBuilder(inputText);
        else return result;
        
        //Search for emoticon text
        Matcher matcher = mEmoticonPattern.matcher((SpannableStringBuilder)result);
        
        // Spans add no characters, so match offsets stay valid while spans are set during the
        // scan.
        while (matcher.find()) 
        {
            Integer resId = mEmoticonMap.get(matcher.group());
            
            // The lookup uses the exact matched text; a miss leaves that match as plain text.
            if (resId == null)
                continue; 
            
            int inDP;
            if(mDensity == 0)
                mDensity = context.getResources().getDisplayMetrics().density;
            
            // Example: at density 2.0 the image is 48 by 48 pixels when large and 40 by 40 when
            // small; the cast truncates fractional pixels.
            if(largeEmoticon)
                inDP = (int)(24f * mDensity);
            else
                inDP = (int)(20f * mDensity);
            try
            {
                Drawable drawable = context.getResources().getDrawable(resId);
                drawable.setBounds(0, 0, inDP, inDP);
                
                //Create the span
                ((SpannableStringBuilder) result).setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(),
                        matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            catch(NullPointerException npe)
            {
                // A failed fetch is logged and the loop continues, leaving that shortcut as text.
                Log.w("EMessageEmoticon", "The emoticon drawable could not have been fetched. The context is probably null.", npe);
            }
        }
        
        return result;
    }
    
    public int getResId() {return mResId;}
    public int getRegExStringId() {return mRegExStringId;}
    /**
     * Reads the localized string afresh on each call.
     */
    public String getRegExString() {return LocalString.getStr(getRegExStringId());}
    /**
     * Example: a shortcut string "a b" gives " a ", which is the first shortcut padded with
     * spaces.
     */
    public String getDialogString() {return " " + getRegExString().split("\\s")[0] + " ";}
    
    /**
     * This block must stay after the field initializers above. Enum constants are built first,
     * then static fields in textual order, so running it earlier would find mEmoticonMap still
     * null.
     */
    static 
    {
        compileEmoticons();
    }
}
