// Stand-in for the Velocity API's com.velocitypowered.api.event.PostOrder: handlers run in declaration order of these constants.
package com.velocitypowered.api.event;

public enum PostOrder {
	EARLY, NORMAL
}
