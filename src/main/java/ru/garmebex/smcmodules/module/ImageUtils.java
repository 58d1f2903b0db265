/*
 * Implements a platform module that draws on, resizes and converts images, and always emits images
 * as JPEG byte arrays. start reads the mode and the target size from settings, and process hands
 * each message batch, as a queue, to a dispatcher that picks the mode from the execution context
 * type or the setting. Drawing modes get a canvas (decoded, new, or the persistent buffer), load
 * any leading byte messages as insertable images, then read the remaining messages as shape
 * commands before encoding. Conversion modes map between images, flat pixel lists and nested RGB
 * arrays. stop clears settings and the buffer canvas, and update is stop followed by start.
 */
package ru.garmebex.smcmodules.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.lang3.ArrayUtils;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;
import ru.garmebex.smc.utils.ModuleUtils;

import static ru.garmebex.smc.utils.ModuleUtils.getBytes;
import static ru.garmebex.smc.utils.ModuleUtils.getNumber;
import static ru.garmebex.smc.utils.ModuleUtils.getString;
import static ru.garmebex.smc.utils.ModuleUtils.isArrayContainArrays;
import static ru.garmebex.smc.utils.ModuleUtils.isArrayContainNumber;
import static ru.garmebex.smc.utils.ModuleUtils.isBytes;
import static ru.garmebex.smc.utils.ModuleUtils.processMessages;

/**
 * <b>работы с изображениями</b>
 * <p>
 * <b>настройки:</b>
 * <ol>
 * <li><b>тип</b> - тип модуля
 * <ul>
 * <li><b>изменить</b> - работа с существующим изображением (сообщение с изображением в jpeg)</li>
 * <li><b>создание</b> - создание нового изображения заданных размеров</li>
 * <li><b>буфер</b> - работа с изображением в буфере</li>
 * <li><b>изменить размеры</b> - изменение размера изображения</li>
 * <li><b>пиксели</b> - получить значения пикселей изображения</li>
 * <li><b>в jpeg</b> - конвертировать набор пикселей в изображение</li>
 * <li><b>массив в jpeg</b> - конвертировать массив трехзначных массивов в изображение</li>
 * <li><b>изображение в массивы rgb</b> - конвертировать изображение в трехзначный массив</li>
 * </ul>
 * </li>
 * <li><b>ширина</b> - ширина изображения (для типов создание, буфер, изменить размеры и в jpeg)</li>
 * <li><b>высота</b> - высота изображения (для типов создание, буфер, изменить размеры и в jpeg)</li>
 * </ol>
 * <p>
 * <b>работа с изображением:</b> <br>
 * <i>изобразить фигуру в виде описанной последовательности сообщений:</i><br>
 * <ol>
 * <li><b>код фигуры</b>
 * <ul>
 * <li><b>1</b> - прямоугольник</li>
 * <li><b>2</b> - текст</li>
 * <li><b>3</b> - линия</li>
 * <li><b>4</b> - полигон</li>
 * <li><b>5</b> - овал</li>
 * <li><b>6</b> - треугольник</li>
 * <li><b>7</b> - изображение (изображения, которые нужно вставить можно добавить в начале итерации работы в виде
 * массивов байт)</li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 1</b>
 * <ul>
 * <li><b>ширина границы</b> - число - ширина границы</li>
 * <li><b>цвет границы</b> - RGB цвет границы (приходит десятичное число, которое конвертируется в RGB)</li>
 * <li><b>заливка</b> - число == 0 - граница, > 0 - залить фигуру</li>
 * <li><b>x1</b> - позиция X левого верхнего угла фигуры</li>
 * <li><b>y1</b> - позиция Y левого верхнего угла фигуры</li>
 * <li><b>ширина</b> - ширина фигуры</li>
 * <li><b>высота</b> - высота фигуры</li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 2</b>
 * <ul>
 * <li><b>цвет</b> - RGB цвет текста (приходит десятичное число, которое конвертируется в RGB)</li>
 * <li><b>x</b> - позиция X левого нижнего угла текста</li>
 * <li><b>y</b> - позиция Y левого нижнего угла текста</li>
 * <li><b>текст</b></li>
 * <li><b>шрифт</b></li>
 * <li><b>размер шрифта</b></li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 3</b>
 * <ul>
 * <li><b>ширина линии</b> - число - ширина линии</li>
 * <li><b>цвет линии</b> - RGB цвет линии (приходит десятичное число, которое конвертируется в RGB)</li>
 * <li><b>x1</b> - позиция X начала линии</li>
 * <li><b>y1</b> - позиция Y начала линии</li>
 * <li><b>x2</b> - позиция X конца линии</li>
 * <li><b>y2</b> - позиция Y конца линии</li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 4</b>
 * <ul>
 * <li><b>ширина границы</b> - число - ширина границы</li>
 * <li><b>цвет границы</b> - RGB цвет границы (приходит десятичное число, которое конвертируется в RGB)</li>
 * <li><b>заливка</b> - число == 0 - граница, > 0 - залить фигуру</li>
 * <li><b>если остались еще сообщения</b> - <b>x1, y1</b> - позиция координат точки полигона</li>
 * <li><b>если остались еще сообщения</b> - <b>x2, y2</b> - позиция координат точки полигона</li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 5</b>
 * <ul>
 * <li><b>ширина границы</b> - число - ширина границы</li>
 * <li><b>цвет границы</b> - RGB цвет границы (приходит десятичное число, которое конвертируется в RGB)</li>
 * <li><b>заливка</b> - число == 0 - граница, > 0 - залить фигуру</li>
 * <li><b>x1</b> - позиция X левого верхнего угла фигуры</li>
 * <li><b>y1</b> - позиция Y левого верхнего угла фигуры</li>
 * <li><b>ширина</b> - ширина фигуры</li>
 * <li><b>высота</b> - высота фигуры</li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 6</b>
 * <ul>
 * <li><b>ширина границы</b> - число - ширина границы</li>
 * <li><b>цвет границы</b> - RGB цвет границы (приходит десятичное число, которое конвертируется в RGB)</li>
 * <li><b>заливка</b> - число == 0 - граница, > 0 - залить фигуру</li>
 * <li><b>x1, y1</b> - 1 точка</li>
 * <li><b>x2, y2</b> - 2 точка</li>
 * <li><b>x3, y3</b> - 3 точка</li>
 * </ul>
 * </li>
 * <li><b>для код фигуры == 7</b>
 * <ul>
 * <li><b>ид изображения</b> - номер изображения, которое будет вставлено согласно очереди добавленных изображений,
 * нумерация начинается с 0</li>
 * <li><b>x1</b> - позиция X левого верхнего угла фигуры</li>
 * <li><b>y1</b> - позиция Y левого верхнего угла фигуры</li>
 * <li><b>ширина</b> - ширина фигуры</li>
 * <li><b>высота</b> - высота фигуры</li>
 * </ul>
 * </li>
 * </ol>
 *
 */
public class ImageUtils implements ru.garmebex.api.module.Module {

    private static final int MAX_COLOR = 16581375;
    /**
     * Mode from the "type" setting; the setting must match an enum name exactly, because only the
     * context type is upper-cased before lookup.
     */
    private Type type;
    /**
     * Target width for new, buffered, resized and pixel-built images; it is unboxed when an image
     * is created, so it must be set by start first.
     */
    private Integer width;
    private Integer height;
    /**
     * Canvas for BUFFER mode, created on first use and reused by later process calls so drawings
     * accumulate until stop clears it.
     */
    private BufferedImage oldImage;
    /**
     * Insertable images for BUFFER mode; they outlive a single call, so ids keep counting across
     * batches until start replaces the list.
     */
    private List<BufferedImage> imageCache;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(ConfigurationTool configurationTool) throws ModuleException {
        // Each setting is required; a missing one raises ModuleException, and an unknown type name
        // makes valueOf throw.
        type = Type.valueOf((String) configurationTool.getSetting("type").orElseThrow(() -> new ModuleException("type setting")).getValue());
        width = (Integer) configurationTool.getSetting("width").orElseThrow(() -> new ModuleException("width setting")).getValue();
        height = (Integer) configurationTool.getSetting("height").orElseThrow(() -> new ModuleException("height setting")).getValue();
        imageCache = new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(ConfigurationTool configurationTool) throws ModuleException {
        // Stop runs first so the buffer canvas is dropped, then start reloads settings and creates
        // an empty image cache.
        stop(configurationTool);
        start(configurationTool);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool) throws ModuleException {
        // A "default" context uses the configured mode; any other context type names the mode
        // itself and overrides the setting for this call.
        if (Objects.equals(executionContextTool.getType(), "default")) {
            processMessages(configurationTool, executionContextTool, (id, messages) -> process(executionContextTool, type, (LinkedList<IMessage>) messages));
        } else {
            // Upper-casing lets a context type such as "to_jpeg" select TO_JPEG; a name outside
            // the enum makes valueOf throw.
            final Type type = Type.valueOf(executionContextTool.getType().toUpperCase());
            processMessages(configurationTool, executionContextTool, 0, (id, messages) ->
                    process(executionContextTool, type, (LinkedList<IMessage>) messages));
        }
    }

    /**
     * Dispatches one message batch by mode; the batch is a queue, and the drawing modes consume it
     * from the front with poll.
     */
    private void process(ExecutionContextTool executionContextTool, Type type, LinkedList<IMessage> messages) throws Exception {
        switch (type) {
            case CHANGE:
                // The first message must be the JPEG or other readable image bytes; everything
                // after it is image inserts and shape commands.
                process(executionContextTool, type, getImage(messages.poll()), messages);
                break;
            case CREATE:
                // A fresh TYPE_INT_RGB image starts with all-zero pixels, so drawing begins on
                // black.
                process(executionContextTool, type, new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), messages);
                break;
            case BUFFER:
                // Storing the image back to oldImage makes the next BUFFER call draw on top of
                // this one.
                final BufferedImage image = oldImage != null ? oldImage : new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                oldImage = image;
                process(executionContextTool, type, image, messages);
                break;
            case RESIZE:
                // Every message is a separate image, each scaled to the configured size and
                // emitted as its own JPEG.
                while (!messages.isEmpty()) {
                    final BufferedImage sourceImage = getImage(messages.poll());
                    final BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    final Graphics2D graphics2D = resizedImage.createGraphics();
                    // Drawing into the full target rectangle stretches the source, so the aspect
                    // ratio is not kept; a 200x100 source resized to 50x50 is squeezed
                    // horizontally.
                    graphics2D.drawImage(sourceImage, 0, 0, width, height, null);
                    graphics2D.dispose();
                    addMessage(executionContextTool, resizedImage);
                }
                break;
            case TO_PIXELS:
                while (!messages.isEmpty()) {
                    // Each image becomes one message holding a row-major list of 0xRRGGBB integers
                    // with alpha removed.
                    final BufferedImage sourceImage = getImage(messages.poll());
                    int[] pixels = toRGBPixels(sourceImage);
                    executionContextTool.addMessage(Arrays.stream(pixels).boxed().collect(Collectors.toList()));
                }
                break;
            case TO_JPEG:
                // Non-number messages are skipped; OR-ing in 0xff000000 makes each pixel opaque
                // for the ARGB pixel source, so 16711680 (0xFF0000) becomes 0xFFFF0000, opaque
                // red.
                int[] pixels = messages.stream().filter(ModuleUtils::isNumber).mapToInt(m -> getNumber(m).intValue() | 0xff000000).toArray();
                // Pixels are read row by row with a scan length of one width, so the number
                // messages form a width*height raster.
                MemoryImageSource ims = new MemoryImageSource(width, height, pixels, 0, width);
                BufferedImage jpegImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Image img = Toolkit.getDefaultToolkit().createImage(ims);
                jpegImage.getGraphics().drawImage(img, 0, 0, null);
                addMessage(executionContextTool, jpegImage);
                break;
            case ARRAYS_TO_JPEG:
                // Each array message is checked for three levels of nesting (rows, pixels,
                // components); arrays that fail add an error and are dropped, while the rest are
                // still converted.
                List<BufferedImage> images = messages.stream().filter(ModuleUtils::isObjectArray).map(ModuleUtils::getObjectArray).filter(oa -> {
                    Object v = oa;
                    // Only the first element at each level is inspected: the walk descends through
                    // get(0) three times.
                    for (int i = 0; i < 3; i++) {
                        final ObjectArray objectArray = (ObjectArray) v;
                        if (objectArray.size() == 0) {
                            executionContextTool.addError("empty");
                            return false;
                        }
                        if (i < 2) {
                            if (!isArrayContainArrays(objectArray)) {
                                executionContextTool.addError("not array");
                                return false;
                            }
                        }
                        if (i == 2) {
                            // The innermost level must hold numbers rather than arrays and must
                            // not be typed VALUE_ANY.
                            if (isArrayContainArrays(objectArray) || !isArrayContainNumber(objectArray) || objectArray.getType() == ObjectType.VALUE_ANY) {
                                executionContextTool.addError("not number");
                                return false;
                            }
                        }
                        v = objectArray.get(0);
                    }
                    return true;
                }).map(oa -> {
                    List<Integer> result = new LinkedList<>();
                    // Height is the row count and width comes from the first row, so every row is
                    // read as if it had that length.
                    int height = oa.size();
                    int width = ((ObjectArray) oa.get(0)).size();
                    for (int i = 0; i < height; i++) {
                        final ObjectArray row = (ObjectArray) oa.get(i);
                        for (int j = 0; j < width; j++) {
                            final ObjectArray pixel = (ObjectArray) row.get(j);
                            if (pixel.size() >= 3) {
                                // Three or more components are packed as 0xRRGGBB with each masked
                                // to 8 bits, so [300, 2, 3] gives 0x2C0203 because 300 & 0xFF is
                                // 44.
                                result.add((((Number) pixel.get(0)).intValue() << 16) & 0xFF0000 |
                                        (((Number) pixel.get(1)).intValue() << 8) & 0xFF00 |
                                        (((Number) pixel.get(2)).intValue()) & 0xFF);
                            } else {

                                // A pixel with fewer than three components keeps its first value
                                // unmasked as a single intensity.
                                result.add(((Number) pixel.get(0)).intValue());
                            }
                        }
                    }

                    // Both bounds start at 0, so max is never below 0 and min never above 0; the
                    // range always includes zero.
                    int min = 0;
                    int max = min;
                    for (int v : result) {
                        if (v > max) {
                            max = v;
                        } else if (v < min) {
                            min = v;
                        }
                    }
                    // Negative values are shifted up by |min|; for values from -10 to 200 the
                    // offset is 10 and the pixels become 0 to 210.
                    int offset = 0;
                    if (min < 0) {
                        offset = Math.abs(min);
                    }
                    // Grayscale is chosen only when the shifted maximum fits a byte and the first
                    // pixel has under three components; packed RGB pixels always take
                    // TYPE_INT_RGB.
                    int imageType = max + offset < 256 && ((ObjectArray) ((ObjectArray) oa.get(0)).get(0)).size() < 3
                            ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
                    int[] pixelValues = result.stream().mapToInt(value -> value).toArray();
                    if (offset > 0) {
                        final int offsetTmp = offset;
                        // The offset is copied to a final local because the lambda cannot capture
                        // the reassigned variable.
                        pixelValues = Arrays.stream(pixelValues).map(value -> offsetTmp + value).toArray();
                    }
                    BufferedImage arrayImage = new BufferedImage(width, height, imageType);
                    if (imageType == BufferedImage.TYPE_BYTE_GRAY) {
                        // The gray raster has one sample per pixel, so each value is written
                        // directly as a 0 to 255 intensity.
                        arrayImage.getRaster().setPixels(0, 0, width, height, pixelValues);
                    } else {
                        // For RGB, each int is read as 0xRRGGBB, row-major with a scan length of
                        // one width.
                        arrayImage.setRGB(0, 0, width, height, pixelValues, 0, width);
                    }
                    return arrayImage;
                }).collect(Collectors.toList());
                for (BufferedImage outputImage : images) {
                    addMessage(executionContextTool, outputImage);
                }
                break;
            case IMAGE_TO_RGB_ARRAYS:
                // Every byte message is decoded and turned into a nested height x width x 3 array;
                // other messages are ignored.
                messages.stream().filter(ModuleUtils::isBytes).map(ModuleUtils::getBytes).map(bytes -> {
                    try (final ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                        final MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(bais);
                        return ImageIO.read(iis);
                    } catch (IOException e) {
                        // The checked IOException is wrapped because stream lambdas cannot throw
                        // it; it still ends the whole batch.
                        throw new RuntimeException(e);
                    }
                })
                        .map(decodedImage -> {
                            // Pixels come back row-major with alpha stripped, so pixel (i, j) is
                            // at index i*width + j.
                            int[] rgbPixels = toRGBPixels(decodedImage);
                            final int width = decodedImage.getWidth();
                            final ObjectArray objectArrayH = new ObjectArray(decodedImage.getHeight(), ObjectType.OBJECT_ARRAY);
                            for (int i = 0; i < decodedImage.getHeight(); i++) {
                                final ObjectArray objectArrayW = new ObjectArray(decodedImage.getWidth(), ObjectType.OBJECT_ARRAY);
                                for (int j = 0; j < width; j++) {
                                    final ObjectArray objectArrayC = new ObjectArray(3, ObjectType.INTEGER);
                                    final int pixel = rgbPixels[i * width + j];
                                    // The channels are split from 0xRRGGBB; 0x12AB34 gives red 18,
                                    // green 171 and blue 52.
                                    int red = (pixel >> 16) & 0xff;
                                    int green = (pixel >> 8) & 0xff;
                                    int blue = (pixel) & 0xff;
                                    objectArrayC.add(red);
                                    objectArrayC.add(green);
                                    objectArrayC.add(blue);
                                    objectArrayW.add(objectArrayC);
                                }
                                objectArrayH.add(objectArrayW);
                            }
                            return objectArrayH;
                        })
                        .forEach(executionContextTool::addMessage);
                break;
        }
    }

    /**
     * Decodes one byte message into an image; a message that is not bytes is rejected with
     * ModuleException before decoding.
     */
    private BufferedImage getImage(IMessage message) throws IOException {
        if (!isBytes(message)) {
            //no data for render
            throw new ModuleException("need byte array");
        }
        try (final ByteArrayInputStream bais = new ByteArrayInputStream(getBytes(message))) {
            final MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(bais);
            return ImageIO.read(iis);
        }
    }

    /**
     * Draws the queued shape commands onto the given canvas, then emits it as JPEG; the Graphics2D
     * is shared by all commands, so stroke and colour carry over to later shapes.
     */
    private void process(ExecutionContextTool executionContextTool, Type type,
                         BufferedImage image, LinkedList<IMessage> messages) throws Exception {
        Graphics2D graphics = image.createGraphics();
        // Only BUFFER mode keeps inserted images between calls; every other mode starts with an
        // empty list.
        List<BufferedImage> imageCache = null;
        if (Type.BUFFER.equals(type)) {
            imageCache = this.imageCache;
        } else {
            imageCache = new ArrayList<>();
        }
        //add images if need
        while (!messages.isEmpty() && isBytes(messages.peek())) {
            // Leading byte messages are appended in arrival order, so the first one gets id 0 in
            // the IMAGE command.
            try (final ByteArrayInputStream bais = new ByteArrayInputStream(getBytes(messages.poll()))) {
                final MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(bais);
                imageCache.add(ImageIO.read(iis));
            }
        }
        // Each command starts with a shape code, followed by the exact number of parameters its
        // case checks for.
        while (!messages.isEmpty()) {
            // Code 1 maps to RECTANGLE and 7 to IMAGE through enum order; a code outside 1 to 7
            // throws an index exception.
            ShapeType shapeType = ShapeType.values()[getNumber(messages.poll()).intValue() - 1];
            switch (shapeType) {
                case RECTANGLE: {
                    // The remaining-count check runs before any poll, so a short command fails
                    // without consuming parameters.
                    if (messages.size() < 7) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int widthLine = getNumber(messages.poll()).intValue();
                    int colorRGB = getNumber(messages.poll()).intValue();
                    int needFill = getNumber(messages.poll()).intValue();
                    int x = getNumber(messages.poll()).intValue();
                    int y = getNumber(messages.poll()).intValue();
                    int width = getNumber(messages.poll()).intValue();
                    int height = getNumber(messages.poll()).intValue();
                    graphics.setStroke(new BasicStroke(widthLine));
                    // Colour takes red, green and blue from bits 16 to 23, 8 to 15 and 0 to 7, so
                    // 65280 draws green.
                    graphics.setColor(new Color(colorRGB));
                    if (needFill > 0) {
                        graphics.fillRect(x, y, width, height);
                    } else {
                        graphics.drawRect(x, y, width, height);
                    }
                    break;
                }
                case TEXT: {
                    if (messages.size() < 6) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int colorRGB = getNumber(messages.poll()).intValue();
                    int x = getNumber(messages.poll()).intValue();
                    int y = getNumber(messages.poll()).intValue();
                    String text = getString(messages.poll());
                    String font = getString(messages.poll());
                    int fontSize = getNumber(messages.poll()).intValue();
                    graphics.setColor(new Color(colorRGB));
                    // TEXT sets no stroke, and y is the text baseline, not its top.
                    graphics.setFont(new Font(font, Font.PLAIN, fontSize));
                    graphics.drawString(text, x, y);
                    break;
                }
                case LINE: {
                    if (messages.size() < 6) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int widthLine = getNumber(messages.poll()).intValue();
                    int colorRGB = getNumber(messages.poll()).intValue();
                    int x = getNumber(messages.poll()).intValue();
                    int y = getNumber(messages.poll()).intValue();
                    int x2 = getNumber(messages.poll()).intValue();
                    int y2 = getNumber(messages.poll()).intValue();
                    graphics.setStroke(new BasicStroke(widthLine));
                    graphics.setColor(new Color(colorRGB));
                    graphics.drawLine(x, y, x2, y2);
                    break;
                }
                case POLYGON: {
                    // At least seven messages means at least two points after the three style
                    // values.
                    if (messages.size() < 7) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int widthLine = getNumber(messages.poll()).intValue();
                    int colorRGB = getNumber(messages.poll()).intValue();
                    int needFill = getNumber(messages.poll()).intValue();
                    List<Integer> listX = new ArrayList<>();
                    List<Integer> listY = new ArrayList<>();
                    // POLYGON takes every remaining message as x, y pairs, so it must be the last
                    // command in the batch.
                    while (!messages.isEmpty()) {
                        listX.add(getNumber(messages.poll()).intValue());
                        listY.add(getNumber(messages.poll()).intValue());
                    }
                    graphics.setStroke(new BasicStroke(widthLine));
                    graphics.setColor(new Color(colorRGB));
                    if (needFill > 0) {
                        // The boxed coordinate lists are turned into int arrays, and the point
                        // count comes from the x list.
                        graphics.fillPolygon(ArrayUtils.toPrimitive(listX.toArray(new Integer[1])), ArrayUtils.toPrimitive(listY.toArray(new Integer[1])), listX.size());
                    } else {
                        graphics.drawPolygon(ArrayUtils.toPrimitive(listX.toArray(new Integer[1])), ArrayUtils.toPrimitive(listY.toArray(new Integer[1])), listX.size());
                    }
                    break;
                }
                case OVAL: {
                    if (messages.size() < 7) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int widthLine = getNumber(messages.poll()).intValue();
                    int colorRGB = getNumber(messages.poll()).intValue();
                    int needFill = getNumber(messages.poll()).intValue();
                    int x = getNumber(messages.poll()).intValue();
                    int y = getNumber(messages.poll()).intValue();
                    int width = getNumber(messages.poll()).intValue();
                    int height = getNumber(messages.poll()).intValue();
                    graphics.setStroke(new BasicStroke(widthLine));
                    graphics.setColor(new Color(colorRGB));
                    if (needFill > 0) {
                        graphics.fillOval(x, y, width, height);
                    } else {
                        graphics.drawOval(x, y, width, height);
                    }
                    break;
                }
                case TRIANGLE: {
                    // Three style values plus three x, y pairs give the nine messages a triangle
                    // needs.
                    if (messages.size() < 9) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int widthLine = getNumber(messages.poll()).intValue();
                    int colorRGB = getNumber(messages.poll()).intValue();
                    int needFill = getNumber(messages.poll()).intValue();
                    List<Integer> listX = new ArrayList<>();
                    List<Integer> listY = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        listX.add(getNumber(messages.poll()).intValue());
                        listY.add(getNumber(messages.poll()).intValue());
                    }
                    graphics.setStroke(new BasicStroke(widthLine));
                    graphics.setColor(new Color(colorRGB));
                    if (needFill > 0) {
                        graphics.fillPolygon(ArrayUtils.toPrimitive(listX.toArray(new Integer[1])), ArrayUtils.toPrimitive(listY.toArray(new Integer[1])), listX.size());
                    } else {
                        graphics.drawPolygon(ArrayUtils.toPrimitive(listX.toArray(new Integer[1])), ArrayUtils.toPrimitive(listY.toArray(new Integer[1])), listX.size());
                    }
                    break;
                }
                case IMAGE: {
                    if (messages.size() < 5) {
                        //wrong message count
                        throw new Exception(String.format("wrong count message for %s", shapeType));
                    }
                    int imageId = getNumber(messages.poll()).intValue();
                    // The id indexes the image list in insertion order; in BUFFER mode it includes
                    // images from earlier calls.
                    final BufferedImage imageForDraw = imageCache.get(imageId);
                    int x = getNumber(messages.poll()).intValue();
                    int y = getNumber(messages.poll()).intValue();
                    int width = getNumber(messages.poll()).intValue();
                    int height = getNumber(messages.poll()).intValue();
                    // The whole source image is scaled into the rectangle from (x, y) to (x+width,
                    // y+height); id 0 at 10, 20 with size 50x40 fills (10, 20) to (60, 60).
                    graphics.drawImage(imageForDraw, x, y, x + width, y + height, 0, 0, imageForDraw.getWidth(), imageForDraw.getHeight(), null);
                    break;
                }
            }
        }

        // The graphics are released before encoding; a buffered canvas keeps its pixels for the
        // next call.
        graphics.dispose();
        addMessage(executionContextTool, image);
    }

    /**
     * Encodes the image as JPEG and adds the bytes as one output message; any failure is rethrown
     * with a JPEG error message.
     */
    private void addMessage(ExecutionContextTool executionContextTool, BufferedImage image) throws Exception {
        //add result
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Closing the image output stream flushes its cache into the byte stream, so
            // toByteArray runs after this block.
            try (ImageOutputStream ios = new MemoryCacheImageOutputStream(os)) {
                ImageIO.write(image, "jpeg", ios);
            }
            os.close();
            executionContextTool.addMessage(os.toByteArray());
        } catch (Exception e) {
            throw new Exception("error when create jpeg image", e);
        }
    }

    /**
     * Returns the image's pixels as row-major 0xRRGGBB ints, or null when the wait for pixels is
     * interrupted.
     */
    private int[] toRGBPixels(BufferedImage image) {
        int[] result = null;
        // Passing true forces pixels into the default ARGB model, so every entry is an int
        // whatever the image type.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, image.getWidth(), image.getHeight(), true);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        }
        int arr[] = (int[]) pg.getPixels();
        result = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Masking with 0xffffff drops alpha, so an opaque 0xFF102030 becomes 0x102030.
            result[i] = (arr[i] & 0xffffff);
        }
        return result;
    }

    /**
     * Mode names; a setting or upper-cased context type must equal one of these names for valueOf
     * to succeed.
     */
    private enum Type {
        CHANGE,
        CREATE,
        BUFFER,
        RESIZE,
        TO_PIXELS,
        TO_JPEG,
        ARRAYS_TO_JPEG,
        IMAGE_TO_RGB_ARRAYS
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(ConfigurationTool configurationTool) throws ModuleException {
        // The image cache is not cleared here; start creates a new list.
        type = null;
        width = null;
        height = null;
        oldImage = null;
    }

    /**
     * Shape command codes are ordinal plus one, so reordering these constants changes what each
     * code draws.
     */
    private enum ShapeType {
        RECTANGLE,
        TEXT,
        LINE,
        POLYGON,
        OVAL,
        TRIANGLE,
        IMAGE
    }
}
