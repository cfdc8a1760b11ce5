/*
 * Declares what a platform sends to backend servers: the authentication status, whether
 * authentication is required, showing or hiding a QR code, and a disabled flag, with or without a
 * server name. NAMESPACE and CHANNEL hold the two parts of the channel name, and Message pairs an
 * integer type code with string content.
 */
package com.garnotia.minecraft.auth.common.platform.proxy;

import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

public interface BackendServerCommunicator {

  public static final String NAMESPACE = "gsauth";
  public static final String CHANNEL = "control";

  public void sendAuthStatus(UserIdentity player, GSAuthUserAuthenticationStatus status);
  public void sendRequiredStatus(UserIdentity player, boolean required);
  public void sendQR(UserIdentity identity, String qr);
  public void hideQR(UserIdentity identity);
  public void sendDisabled(boolean disabled);
  public void sendDisabled(String serverName, boolean disabled);

  public static class Message {
    /**
     * The type codes are distinct, so a receiver can tell the five message kinds apart by getType
     * alone.
     */
    public static final int AUTH_STATUS = 1;
    public static final int DISABLE = 2;
    public static final int REQUIRED_STATUS = 3;
    public static final int QR = 4;
    public static final int QR_HIDE = 5;

    private final int type;
    private final String content;

    public Message(int type, String content) {
      this.type = type;
      this.content = content;
    }

    public int getType() {
      return type;
    }

    public String getContent() {
      return content;
    }
  }
}
