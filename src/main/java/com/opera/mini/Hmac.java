/*
 * Computes an HMAC with a 64-byte block and a 32-byte digest on top of DigestBuffer. The key is
 * folded into inner and outer pads, message bytes go through update, and doFinal produces the tag.
 */
package com.opera.mini;

public final class Hmac {
   private DigestBuffer digest = new DigestBuffer();
   private byte[] opad = new byte[64];
   private byte[] ipad = new byte[64];
   private byte[] tmp = new byte[32];

   public Hmac(byte[] key, int offset, int length) {
      // keys longer than the block size are hashed first
      if (length > 64) {
         this.digest.update(key, offset, length);
         key = new byte[64];
         this.digest.digest(key);
         this.digest.reset();
         length = 64;
         offset = 0;
      }

      // A key shorter than 64 bytes leaves the rest of both pads zero before the XOR.
      System.arraycopy(key, offset, this.opad, 0, length);
      System.arraycopy(key, offset, this.ipad, 0, length);

      for(int i = 0; i < 64; ++i) {
         this.ipad[i] = (byte)(this.ipad[i] ^ 54);
         this.opad[i] = (byte)(this.opad[i] ^ 92);
      }

      this.digest.update(this.ipad, 0, 64);
   }

   public final void update(int value) {
      this.digest.update(value);
   }

   public final void update(byte[] data, int offset, int length) {
      this.digest.update(data, offset, length);
   }

   public final void doFinal(byte[] out, int offset, int length) {
      this.digest.digest(this.tmp);
      this.digest.update(this.opad, 0, 64);
      this.digest.update(this.tmp, 0, 32);
      this.digest.digest(this.tmp);
      System.arraycopy(this.tmp, 0, out, offset, length);
      // Priming with the inner pad again lets the same object authenticate the next message
      // without being rebuilt.
      this.digest.update(this.ipad, 0, 64);
   }
}
