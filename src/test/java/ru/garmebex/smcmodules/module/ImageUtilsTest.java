package ru.garmebex.smcmodules.module;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.api.module.Module;
import ru.garmebex.host.Configuration;
import ru.garmebex.host.ExecutionContext;
import ru.garmebex.host.Host;
import ru.garmebex.host.Value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives ImageUtils as the host does and checks the images and values that each mode gives.
 */
class ImageUtilsTest {

    /**
     * Colours as 0xRRGGBB, the layout that Color(int) and getRGB use once the alpha byte is masked
     * off.
     */
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;
    private static final int BLUE = 0x0000ff;
    private static final int WHITE = 0xffffff;
    private static final int BLACK = 0;

    /**
     * Set by start and replaced on each call, so each test works on a newly loaded module; update
     * is given the same configuration object that start received.
     */
    private Module module;
    private Configuration configuration;

    @Test
    void createDrawsEachFigureOnANewImage() throws Exception {
        // In CREATE mode the size comes from the settings and not from the input: the 10 x 10
        // input still gives a 100 x 60 result, as the width and height checks show.
        start("CREATE", 100, 60);
        final BufferedImage image = image(run("default", jpeg(filled(10, 10, BLUE)),
                1, 0, RED, 1, 0, 0, 20, 20,
                1, 2, GREEN, 0, 25, 0, 20, 20,
                5, 0, 0xff00ff, 1, 50, 0, 20, 20,
                3, 6, 0xffff00, 80, 0, 80, 59,
                6, 0, 0x00ffff, 1, 0, 25, 20, 25, 10, 45,
                7, 0, 25, 25, 20, 20,
                2, WHITE, 50, 55, "WWW", "Dialog", 20,
                4, 0, 0xff8000, 1, 85, 40, 99, 40, 99, 59, 85, 59), 0);
        assertEquals(100, image.getWidth());
        assertEquals(60, image.getHeight());
        assertColor(RED, image, 10, 10);
        assertColor(GREEN, image, 25, 10);
        // This pixel must stay black, the colour that a CREATE image keeps where nothing is drawn.
        assertColor(BLACK, image, 35, 10);
        assertColor(0xff00ff, image, 60, 10);
        assertColor(0xffff00, image, 80, 30);
        assertColor(0x00ffff, image, 10, 30);
        // Blue is used by no figure here, only by the input JPEG, so a blue pixel shows that the
        // given image was drawn into the new one.
        assertColor(BLUE, image, 35, 35);
        assertColor(0xff8000, image, 92, 50);
        // Glyph edges vary with the font and with JPEG loss, so any pixel in this box whose lowest
        // (blue) byte is above 200 counts as drawn text.
        boolean text = false;
        for (int x = 50; x < 80; x++) {
            for (int y = 35; y < 55; y++) {
                text |= (image.getRGB(x, y) & 0xff) > 200;
            }
        }
        assertTrue(text, "no text drawn");
    }

    @Test
    void changeDrawsOverTheGivenImage() throws Exception {
        // CHANGE keeps the input's own size, so the settings are 0 x 0 and the result is checked
        // against the 40 x 30 input.
        start("CHANGE", 0, 0);
        final BufferedImage image = image(run("default", jpeg(filled(40, 30, WHITE)), 1, 0, RED, 1, 0, 0, 16, 16), 0);
        assertEquals(40, image.getWidth());
        assertColor(RED, image, 8, 8);
        // The rest of the input survives outside the drawn figure.
        assertColor(WHITE, image, 30, 20);
    }

    @Test
    void bufferKeepsItsImageAcrossExecutions() throws Exception {
        // BUFFER keeps its image in the module between executions: the second run sends no image,
        // yet its output holds the red from the first run next to its own blue.
        start("BUFFER", 40, 20);
        run("default", jpeg(filled(4, 4, GREEN)), 1, 0, RED, 1, 0, 0, 20, 20);
        final BufferedImage image = image(run("default", 1, 0, BLUE, 1, 20, 0, 20, 20), 0);
        assertColor(RED, image, 8, 10);
        assertColor(BLUE, image, 32, 10);
        // The "create" context type starts the buffer over: the earlier red at 8,10 is gone, and
        // white, which only this run's input image carries, is there instead.
        assertColor(WHITE, image(run("create", jpeg(filled(4, 4, WHITE)), 7, 0, 0, 0, 40, 20), 0), 8, 10);
    }

    @Test
    void resizeGivesEachImageTheSetSize() throws Exception {
        // Every input image is scaled to the set 30 x 20, whether it is larger (40 x 40) or
        // smaller (10 x 10), and each gives one output, in input order.
        start("RESIZE", 30, 20);
        final ExecutionContext context = run("default", jpeg(filled(40, 40, WHITE)), jpeg(filled(10, 10, RED)));
        for (int i = 0; i < 2; i++) {
            assertEquals(30, image(context, i).getWidth());
            assertEquals(20, image(context, i).getHeight());
        }
        // The middle of the scaled red image, which shows that the pixels are kept and not just
        // the size.
        assertColor(RED, image(context, 1), 15, 10);
    }

    @Test
    void pixelsFedBackToJpegGiveTheSameImage() throws Exception {
        start("TO_PIXELS", 0, 0);
        final ExecutionContext pixels = run("default", jpeg(halves()));
        assertEquals(16 * 16, pixels.output.size());
        start("TO_JPEG", 16, 16);
        // The numbers go back as plain values in the same order, and the 16 x 16 settings give
        // TO_JPEG the size to lay them out in.
        assertHalves(image(run("default", pixels.output.stream().map(IMessage::getValue).toArray()), 0));
    }

    @Test
    void rgbArraysFedBackToJpegGiveTheSameImageAndSingleValuesGray() throws Exception {
        start("IMAGE_TO_RGB_ARRAYS", 0, 0);
        final ExecutionContext arrays = run("default", jpeg(halves()));
        final ObjectArray rows = (ObjectArray) arrays.output.get(0).getValue();
        // One ObjectArray with 16 entries for the 16 x 16 image.
        assertEquals(16, rows.size());
        start("ARRAYS_TO_JPEG", 0, 0);
        // An 8 x 8 image whose pixels are one-number arrays holding 200, expected back as a
        // TYPE_BYTE_GRAY JPEG.
        final Object[] row = new Object[8];
        Arrays.fill(row, array(ObjectType.INTEGER, 200));
        final Object[] grayRows = new Object[8];
        Arrays.fill(grayRows, array(ObjectType.OBJECT_ARRAY, row));
        // An 8 x 8 image of three-number pixels 0, 0, 255, expected to come out blue.
        final Object[] blueRow = new Object[8];
        Arrays.fill(blueRow, array(ObjectType.INTEGER, 0, 0, 255));
        final Object[] blueRows = new Object[8];
        Arrays.fill(blueRows, array(ObjectType.OBJECT_ARRAY, blueRow));
        // Four inputs give four images, in order. The last is one row of two one-number pixels,
        // -100 and 200, which must not give a gray image.
        final ExecutionContext context = run("default", rows, array(ObjectType.OBJECT_ARRAY, grayRows), array(ObjectType.OBJECT_ARRAY, blueRows),
                array(ObjectType.OBJECT_ARRAY, array(ObjectType.OBJECT_ARRAY, array(ObjectType.INTEGER, -100), array(ObjectType.INTEGER, 200))));
        assertHalves(image(context, 0));
        final BufferedImage gray = image(context, 1);
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, gray.getType());
        // A delta of 3 allows for JPEG loss on the gray sample.
        assertEquals(200, gray.getRaster().getSample(4, 4, 0), 3);
        assertColor(BLUE, image(context, 2), 4, 4);
        assertEquals(3, image(context, 3).getRaster().getNumBands(), "300 after the offset is no gray level");
    }

    @Test
    void contextTypePicksTheModeAndUpdateTakesNewSettings() throws Exception {
        start("CREATE", 40, 30);
        // The context type overrides the configured mode for one execution: with CREATE set, a
        // "resize" execution scales the 8 x 8 white input to 40 x 30 instead of drawing on black.
        assertColor(WHITE, image(run("resize", jpeg(filled(8, 8, WHITE))), 0), 20, 15);
        configuration.set("width", 20);
        // update takes the changed configuration after start; the next execution uses the new
        // width of 20 and, with no figures, stays black.
        module.update(configuration);
        final BufferedImage image = image(run("default"), 0);
        assertEquals(20, image.getWidth());
        assertColor(BLACK, image, 10, 15);
    }

    @Test
    void startNeedsEachSetting() throws Exception {
        for (String missing : List.of("type", "width", "height")) {
            configuration = new Configuration().set("type", "CREATE").set("width", 1).set("height", 1).set(missing, null);
            module = Host.load();
            assertEquals(missing + " setting", assertThrows(ModuleException.class, () -> module.start(configuration)).getMessage());
        }
    }

    @Test
    void figuresNeedAnImageAndAllTheirMessages() throws Exception {
        start("CHANGE", 0, 0);
        // CHANGE given figure messages but no image first fails with "need byte array".
        assertEquals("need byte array", assertThrows(ModuleException.class, () -> run("default", 1, 0, RED)).getMessage());
        start("CREATE", 10, 10);
        // A figure whose messages stop short, here after four of them, fails with a message that
        // names the figure.
        assertEquals("wrong count message for RECTANGLE",
                assertThrows(ModuleException.class, () -> run("default", 1, 0, RED, 1)).getMessage());
    }

    @Test
    void arraysToJpegReportsArraysThatAreNoImage() throws Exception {
        start("ARRAYS_TO_JPEG", 0, 0);
        // Three inputs that are no image: an empty array, a flat array of numbers, and a nested
        // array holding text. Each adds its own error and no output, and the execution goes on
        // past each one.
        final ExecutionContext context = run("default", array(ObjectType.OBJECT_ARRAY),
                array(ObjectType.INTEGER, 1, 2),
                array(ObjectType.OBJECT_ARRAY, array(ObjectType.OBJECT_ARRAY, array(ObjectType.VALUE_ANY, "a"))));
        assertEquals(List.of("empty", "not array", "not number"), context.errors);
        assertTrue(context.output.isEmpty());
    }

    /**
     * Configures, loads and starts a new module; a ModuleException from start reaches the test.
     */
    private void start(String type, int width, int height) throws Exception {
        configuration = new Configuration().set("type", type).set("width", width).set("height", height);
        module = Host.load();
        module.start(configuration);
    }

    /**
     * Wraps each argument as a message of the single source and runs one execution of the given
     * context type, returning the context so that its output and errors can be checked.
     */
    private ExecutionContext run(String type, Object... messages) {
        final ExecutionContext context = new ExecutionContext(type,
                Arrays.stream(messages).map(Value::new).collect(Collectors.toList()));
        module.process(configuration, context);
        return context;
    }

    /**
     * Builds an ObjectArray of the given element type, holding the values in order.
     */
    private static ObjectArray array(ObjectType type, Object... values) {
        final ObjectArray array = new ObjectArray(values.length, type);
        Arrays.stream(values).forEach(array::add);
        return array;
    }

    private static BufferedImage filled(int width, int height, int rgb) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * A 16 x 16 image, red on the left and blue on the right.
     */
    private static BufferedImage halves() {
        final BufferedImage image = filled(16, 16, RED);
        for (int y = 0; y < 16; y++) {
            for (int x = 8; x < 16; x++) {
                image.setRGB(x, y, BLUE);
            }
        }
        return image;
    }

    /**
     * Samples one point well inside each half, away from the border at x = 8 that JPEG blurs.
     */
    private static void assertHalves(BufferedImage image) {
        assertEquals(16, image.getWidth());
        assertColor(RED, image, 3, 8);
        assertColor(BLUE, image, 12, 8);
    }

    /**
     * JPEG is lossy, so colours read back from these bytes only approximate the drawn ones.
     */
    private static byte[] jpeg(BufferedImage image) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", os);
        return os.toByteArray();
    }

    private static BufferedImage image(ExecutionContext context, int index) throws IOException {
        // Decodes the output message at index as JPEG; a message that is no byte array fails the
        // cast.
        return ImageIO.read(new ByteArrayInputStream((byte[]) context.output.get(index).getValue()));
    }

    /**
     * Compares the blue, green and red bytes in turn, each with a tolerance of 60, and ignores
     * alpha. For example, RED 0xff0000 read back as 0xe81010 passes: blue and green are off by
     * 0x10 = 16, and red by 0xff - 0xe8 = 23.
     */
    private static void assertColor(int expected, BufferedImage image, int x, int y) {
        final int actual = image.getRGB(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 60,
                    String.format("pixel %d,%d is %06x, not %06x", x, y, actual & 0xffffff, expected));
        }
    }
}
