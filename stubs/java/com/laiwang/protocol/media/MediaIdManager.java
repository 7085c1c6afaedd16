// Stand-in for com.laiwang.protocol.media.MediaIdManager (IM connection library, not served). A media id is "@"
// followed by the file's path on the media host; its URL is that path under the default domain. http(s) URLs
// are already addresses and pass through.
package com.laiwang.protocol.media;

public final class MediaIdManager {
    private static volatile String sHttpDomain;
    private static volatile String sHttpsDomain;

    private MediaIdManager() {
    }

    public static void setDefaultDomain(String httpDomain, String httpsDomain) {
        sHttpDomain = httpDomain;
        sHttpsDomain = httpsDomain;
    }

    public static String transferToHttpUrl(String mediaId) throws MediaIdEncodingException {
        if (mediaId != null && (mediaId.startsWith("http://") || mediaId.startsWith("https://"))) {
            return mediaId;
        }
        String domain = sHttpDomain;
        if (mediaId == null || mediaId.length() < 2 || mediaId.charAt(0) != '@' || domain == null) {
            throw new MediaIdEncodingException("not a media id: " + mediaId);
        }
        return domain + mediaId.substring(1);
    }

    public static String transferToMediaIdFromUrl(String url) {
        for (String domain : new String[]{sHttpDomain, sHttpsDomain}) {
            if (domain != null && url.startsWith(domain) && url.length() > domain.length()) {
                return "@" + url.substring(domain.length());
            }
        }
        return url;
    }
}
