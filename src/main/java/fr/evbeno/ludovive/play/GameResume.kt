/*
 * Saves, loads and erases a single GameAccess. Each call opens a new GameVault under the fixed
 * name "resume", so save, read and clear all address the same stored entry.
 */
package fr.evbeno.ludovive.play

import android.app.Application
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object GameResume {
  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun save(application: Application, access: GameAccess) {
    GameVault(application, "resume").write(access.json())
  }

  /**
   * runCatching turns any failure in reading or in GameAccess.parse into null, so callers cannot
   * tell an unreadable entry from a rejected one.
   */
  fun read(application: Application): GameAccess? = runCatching {
    GameAccess.parse(GameVault(application, "resume").read())
  }.getOrNull()

  fun clear(application: Application) {
    GameVault(application, "resume").clear()
  }
}
