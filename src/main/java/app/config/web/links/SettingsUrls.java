package app.config.web.links;

public class SettingsUrls {
    // help page for turning on the "read installed apps" permission
    public static String permissionSettingsUrl = "http://www.app-home.example/help/permission.html";
}
