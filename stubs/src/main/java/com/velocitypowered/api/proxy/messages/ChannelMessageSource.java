// Stand-in for the Velocity API's com.velocitypowered.api.proxy.messages.ChannelMessageSource: where a plugin message comes from.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
