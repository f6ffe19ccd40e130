/*
 * Wraps one in-memory image as a script object whose native methods create, load, save, transform,
 * inspect, encode and display it. The constructor registers each command class under its script
 * name, and every command reads and replaces the one shared image field. Most commands hand back
 * the parent object they were given, while the getters return values and save returns a success
 * flag. Opening a file, saving and grabbing the screen require permission level 4, and the rest
 * require level 0.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.becl.ImageEffects;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class ZPEImageObject extends ZPEStructure {

	private static final long serialVersionUID = -3166986266726386568L;
	/**
	 * Starts as a 100 by 100 ARGB image with every pixel zero, which is transparent black, until
	 * new_image, open or from_screen_grab replaces it. display reads this field again when its
	 * JavaFX task runs, so it shows whatever image is current at that moment.
	 */
	BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);

	/**
	 * The strings passed to addNativeMethod are the names scripts call, and each is bound to a
	 * fresh instance of its inner command class.
	 */
	public ZPEImageObject(YASSRuntimeInterpreter interpreter, ZPEVariableContainer variableContainer) {
		super(interpreter, variableContainer, "ZPEImageObject");
		addNativeMethod("new_image", new new_image_Command());
		addNativeMethod("open", new open_Command());
		addNativeMethod("save", new save_Command());
		addNativeMethod("transform_greyscale", new transform_greyscale_Command());
		addNativeMethod("transform_sepia", new transform_sepia_Command());
		addNativeMethod("transform_invert_color", new transform_invert_color_Command());
		addNativeMethod("transform_resize", new transform_resize_Command());
		addNativeMethod("transform_rotate", new transform_rotate_Command());
		addNativeMethod("get_width", new get_width_Command());
		addNativeMethod("get_height", new get_height_Command());
		addNativeMethod("get_pixel", new get_pixel_Command());
		addNativeMethod("set_pixel", new set_pixel_Command());
		addNativeMethod("base64_encode", new base64_encode_Command());
		addNativeMethod("from_screen_grab", new from_screen_grab_Command());
		addNativeMethod("display", new display_Command());
	}
	
	class new_image_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"width","height"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// Arguments are parsed from their string form, so a script number or numeric string
			// both work. A zero or negative size makes the BufferedImage constructor throw
			// IllegalArgumentException.
			int width = HelperFunctions.StringToInteger(parameters.get("width").toString());
			int height = HelperFunctions.StringToInteger(parameters.get("height").toString());
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class open_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"filename"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			Object img = false;
			try{
				// Any exception while reading, not only a missing file, prints the same warning
				// and returns false, leaving image unchanged.
				img = ImageIO.read(new File(parameters.get("filename").toString()));
			} catch (Exception e) {
				Main.PrintWarning("File "+parameters.get("filename").toString()+ " not found.");
				return false;
			}

			// ImageIO.read returns null when no installed reader recognises the format. Here false
			// is returned with no warning, and image stays as it was.
			if (img == null) {
				return false;
			}

			image = (BufferedImage) img;
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 4;
		}
		
	}
	
	class save_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"path"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			try{
				String path = parameters.get("path").toString();
				BufferedImage bufferedImage = image;
				File outputfile = new File(path);
				// The format comes only from a case-sensitive ending. For example, "a.png" is
				// written as png, "a.gif" as gif, and "a.PNG" or "a.jpeg" as jpg.
				String type = "jpg";
				if(path.endsWith(".png"))
				{
					type = "png";
				}
				else if (path.endsWith(".gif"))
				{
					type = "gif";
				}
				// JPEG has no alpha, so an alpha image is drawn onto an RGB copy first.
				if (type.equals("jpg") && bufferedImage.getColorModel().hasAlpha()) {
					// The new RGB image starts black, and drawing composites the source over it.
					// For example, a fully transparent pixel is saved as black, and a
					// half-transparent white pixel becomes mid grey.
					bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
					bufferedImage.createGraphics().drawImage(image, 0, 0, null);
				}
				// ImageIO.write returns false when no writer exists for the chosen format, and
				// that false is passed back to the script just like a caught exception.
				if(ImageIO.write(bufferedImage, type, outputfile)){
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}

		@Override
		public int RequiredPermissionLevel() {
			return 4;
		}
		
	}
	
	class transform_greyscale_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// Each transform swaps in the image ImageEffects returns, so later commands see only
			// the transformed result.
			image = ImageEffects.GreyscaleImage(image);
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class transform_sepia_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			image = ImageEffects.SepiaImage(image);
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class transform_invert_color_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			image = ImageEffects.InvertImageColour(image);
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class transform_resize_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"width","height"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// Parsing as a double and casting truncates toward zero, so fractional script numbers
			// are accepted. For example, "120.9" gives 120 and "-3.7" gives -3.
			int w = (int)HelperFunctions.StringToDouble(parameters.get("width").toString());
			int h = (int)HelperFunctions.StringToDouble(parameters.get("height").toString());
			image = ImageEffects.ResizeImage(image, w,h);
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class transform_rotate_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"degrees"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// Degrees are truncated to an int before rotating, so "45.7" becomes 45 and "-10.5"
			// becomes -10.
			int degrees = (int)HelperFunctions.StringToDouble(parameters.get("degrees").toString());
			image = ImageEffects.RotateImage(image, degrees);
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class get_width_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			return image.getWidth();
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class get_height_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			return image.getHeight();
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class get_pixel_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"x_coordinate","y_coordinate", "associative"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			int x = HelperFunctions.StringToInteger(parameters.get("x_coordinate").toString());
			int y = HelperFunctions.StringToInteger(parameters.get("y_coordinate").toString());
			// Valid coordinates run from 0 to width minus 1 and from 0 to height minus 1. On the
			// default 100 by 100 image, x = 100 is rejected. The error goes through the runtime
			// before any pixel is touched, and false is returned if that call comes back.
			if (x >= image.getWidth() || x < 0 || y >= image.getHeight() || y < 0) {
				GetRuntime().ThrowInterpreterError("Out of range");
				return false;
			}
			int rgb = image.getRGB(x, y);
			// The true flag keeps the alpha byte from getRGB. For example, 0x80FF0000 gives red
			// 255, green 0, blue 0 and alpha 128, whereas without the flag alpha would read as
			// 255.
			Color c = new Color(rgb, true);
			// Only the presence of the key is tested, so any value under "associative", even
			// false, selects the keyed form.
			if (parameters.containsKey("associative")) {
				ZPEAssociativeArray assoc = new ZPEAssociativeArray();
				assoc.put("red", c.getRed());
				assoc.put("green", c.getGreen());
				assoc.put("blue", c.getBlue());
				assoc.put("alpha", c.getAlpha());
				return assoc;
			} else {
				// The list order is red, green, blue, alpha, the same order set_pixel reads its
				// color list.
				ZPEList list = new ZPEList();
				list.add(c.getRed());
				list.add(c.getGreen());
				list.add(c.getBlue());
				list.add(c.getAlpha());
				return list;
			}
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class set_pixel_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[]{"x_coordinate","y_coordinate","color"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// The color type is checked before the coordinates are parsed, so a non-list color is
			// reported even when the coordinates are also out of range.
			if(!(parameters.get("color") instanceof ZPEList)) {
				GetRuntime().ThrowInterpreterError("Parameter color must be of type list.");
				return false;
			}
			int x = HelperFunctions.StringToInteger(parameters.get("x_coordinate").toString());
			int y = HelperFunctions.StringToInteger(parameters.get("y_coordinate").toString());
			if (x >= image.getWidth() || x < 0 || y >= image.getHeight() || y < 0) {
				GetRuntime().ThrowInterpreterError("Out of range");
				return false;
			}
			ZPEList list = (ZPEList)parameters.get("color");
			int r = HelperFunctions.StringToInteger(list.get(0).toString());
			int g = HelperFunctions.StringToInteger(list.get(1).toString());
			int b = HelperFunctions.StringToInteger(list.get(2).toString());
			// Each component must be 0 to 255, or the Color constructor throws
			// IllegalArgumentException. For example, 256 fails.
			Color c = new Color(r,g,b);
			// Alpha is used only when the list has exactly four elements. A three- or five-element
			// list gives an opaque pixel with alpha 255.
			if(list.size() == 4) 
			{
				int a = HelperFunctions.StringToInteger(list.get(3).toString());
				c = new Color(r,g,b,a);
			}
			image.setRGB(x, y, c.getRGB());
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class base64_encode_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				// Always encoded as PNG, whatever format was opened, so alpha survives. The result
				// is the bare Base64 text with no data URI prefix.
				ImageIO.write(image, "png", os);
				// The standard Base64 alphabet is used, with + and / characters, = padding and no
				// line breaks.
				return Base64.getEncoder().encodeToString(os.toByteArray());
			} catch (Exception e ) {
				return false;
			}
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class from_screen_grab_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// Gets screen size
			Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			// capture starts as the current image, so when the Robot cannot be created because of
			// an AWTException, image is left unchanged and parent is still returned.
			BufferedImage capture = image;
			try{

				capture = new Robot().createScreenCapture(screenRect);
			} catch (AWTException ae)
			{

			}
			image = capture;
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 4;
		}
		
	}
	
	class display_Command implements ZPENativeMethod {

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		/**
		 * Creating a Stage must happen on the JavaFX application thread, otherwise JavaFX throws
		 * IllegalStateException, so the method runs again there, starting JavaFX when needed.
		 */
		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			if (!Platform.isFxApplicationThread()) {
				Runnable show = () -> MainMethod(parameters, parent);
				try {
					// Platform.startup throws IllegalStateException once the JavaFX runtime is
					// already running, and runLater then queues the same task. Either way this
					// call returns at once, before the window appears.
					Platform.startup(show);
				} catch (IllegalStateException e) {
					Platform.runLater(show);
				}
				return parent;
			}
			ImageView imageView = new ImageView();
			// When image is null, nothing is shown and parent is still returned.
			if (image != null) {
				// toFXImage copies the pixels into a new JavaFX image, so later changes to image
				// do not update an open window.
				imageView.setImage(SwingFXUtils.toFXImage(image, null));
				ScrollPane root = new ScrollPane(imageView);
				Scene scene = new Scene(root);
				root.setContent(imageView);
				Stage stage = new Stage();
				stage.setTitle("ZPE Simple Image Viewer");
				// The window is fixed at 500 by 500, and the ScrollPane adds scrollbars for larger
				// images.
				stage.setWidth(500);
				stage.setHeight(500);
				stage.setScene(scene);
				stage.show();
			}
			return parent;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
}
