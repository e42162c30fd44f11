/*
 * Records which transcription result belongs to which fingerprint, storing only SHA-256 hashes in
 * one SharedPreferences file shared by all scopes. Each key is the hashed user id, https flag and
 * model, then ".", then the hashed fingerprint, and the value is the hashed text.
 */
package io.openim.android.ouicore.voice;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

/** Bounded, scoped cache. It stores a hashed fingerprint plus a result hash. */
public final class VoiceTranscriptionMemory implements VoiceTranscriptionQueue.Memory {
    private final SharedPreferences prefs; private final String scope;
    public VoiceTranscriptionMemory(Context c,String uid,boolean https,String model){prefs=c.getSharedPreferences("voice_expansion_v1",Context.MODE_PRIVATE);scope=hash(uid+"\n"+https+"\n"+model)+".";}
    /**
     * Produces 64 lowercase hex characters.
     */
    private static String hash(String s){try{byte[] b=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));StringBuilder r=new StringBuilder();for(byte x:b)r.append(String.format(Locale.ROOT,"%02x",x));return r.toString();}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * A stored hash that differs from the given text's hash is deleted and reported as absent.
     */
    private String key(String f){return scope+hash(f);}public boolean contains(String f,String t){String saved=prefs.getString(key(f),null);if(saved==null)return false; if(saved.equals(hash(t)))return true; forget(f);return false;}
    /**
     * Above 2047 keys the surplus is removed first, so 2050 keys give extra 3 and three keys go.
     * They are removed in getAll order, which may include other scopes' keys.
     */
    public void remember(String f,String t){SharedPreferences.Editor e=prefs.edit();Map<String,?> all=prefs.getAll();int extra=all.size()-2047;for(String k:all.keySet()){if(extra--<=0)break;e.remove(k);}e.putString(key(f),hash(t)).apply();}
    /**
     * clear removes only this scope's keys.
     */
    public void forget(String f){prefs.edit().remove(key(f)).apply();}public void clear(){SharedPreferences.Editor e=prefs.edit();for(String k:prefs.getAll().keySet())if(k.startsWith(scope))e.remove(k);e.apply();}
}
