// Stand-in for the platform's UrlService: the domain URL comes from the setting "domain.contextUrl" (this machine by default).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
