// Stand-in for the UserVoice SDK's Config (the help-desk site settings); the SDK is not served.
package com.uservoice.uservoicesdk;

public class Config {
}
