/*
 * Starts the editor: it localizes Swing texts for a Russian locale and installs the FlatLaf light
 * theme. It then checks out a FlexNet license and, only if one is granted, launches the editor on
 * the Swing event thread.
 */
package ru.dorroria.xjob.main;

import com.formdev.flatlaf.FlatLightLaf;
import com.macrovision.flexlm.License;

import java.awt.Font;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import ru.telbeza.flexlm.LicenseFlexNet;
import ru.telbeza.utils.Translator;

/**
 * Основной класс запуска приложения
 */
public class XjobMain {

	/**
	 * @param args command line arguments passed to the application
	 */
	public static void main(String[] args) {
		localizationUIManager();
		try {
			FlatLightLaf.setup();
			UIManager.setLookAndFeel(new FlatLightLaf());
			// Look-and-feel failures are ignored, leaving the default Swing theme in place.
			UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", Font.PLAIN, 13));		
		} catch (Exception exception) {
		}
		
		// Cheking LicenseFlexNet
		License license;
		System.out.println("PVR_JobEditor check license flexlm");
		// The license file location comes from the LM_LICENSE_FILE environment variable; a null
		// license ends startup before any window opens.
		license = (License) LicenseFlexNet.checkout(System.getenv("LM_LICENSE_FILE"), Translator.translateJobEditor("LICENSE_NAME"), Translator.translate("APPLICATION_VERSION"));
		if (license == null)
			return;
		
		// Any value of cluster.unique other than "no", in any letter case, asks for a single
		// running instance.
		String unique = System.getProperty("cluster.unique", "yes");
		
		Xjob.runApplicationInEDT(args, !unique.equalsIgnoreCase("no")); // allow only unique JobEditor
	}

	private static void localizationUIManager() {
		
		// Only for a Russian default locale: every SwingComponentsBundle entry goes into
		// UIManager, then the print dialog's static message bundle is replaced by reflection; a
		// reflection failure is only printed.
		if (Locale.getDefault().getLanguage().equals("ru")) {
			ResourceBundle rb = ResourceBundle.getBundle("SwingComponentsBundle");
			for (String key : rb.keySet()) {
				UIManager.put(key, rb.getString(key));
			}
			try {
				Class<?> cls = Class.forName("sun.print.ServiceDialog");
				if (cls != null) {
					Field fld = cls.getDeclaredField("messageRB");
					if (fld != null) {
						fld.setAccessible(true);
						fld.set(cls, ResourceBundle.getBundle("PrintDialog"));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
