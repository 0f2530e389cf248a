/*
 * Hands the Expo runtime the fixed list of native module classes the app registers.
 * MainActivityTest checks that their JS names match these seven classes, so adding or removing a
 * module means changing both places.
 */
package expo.modules;

import expo.modules.chatcallaudio.ChatCallAudioModule;
import expo.modules.chatphotoeditor.ChatPhotoEditorModule;
import expo.modules.interactionfeedback.MwcInteractionFeedbackModule;
import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;
import expo.modules.mobilepush.MobilePushModule;
import expo.modules.mwcnativeauth.MwcNativeAuthModule;
import expo.modules.petnicknameinput.PetLimitedTextInputModule;
import expo.modules.petnicknameinput.PetNicknameInputModule;
import java.util.Arrays;
import java.util.List;

/** The app's Expo modules, as autolinking lists them. */
public class ExpoModulesPackageList implements ModulesProvider {
  @Override
  public List<Class<? extends Module>> getModulesList() {
    // Arrays.asList returns a fixed-size list backed by the array, so callers can read it but
    // cannot add or remove modules.
    return Arrays.asList(
      ChatCallAudioModule.class,
      ChatPhotoEditorModule.class,
      MwcInteractionFeedbackModule.class,
      MobilePushModule.class,
      MwcNativeAuthModule.class,
      PetLimitedTextInputModule.class,
      PetNicknameInputModule.class
    );
  }
}
