/*
 * Builds a group of drawable and path contents from a shape group model and applies one optional
 * animated transform to all of them. The public constructor turns each model into a content, keeps
 * the first ShapeTransform found, registers its animations with the layer and this group as
 * listener, then attaches content modifiers. Drawing, bounds and path building walk the contents
 * from last to first, pre-concatenating the group transform onto a matrix field shared by those
 * methods. Key path lookup matches this group's name and then descends into child elements.
 */
package lottie.group;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.graphics.AlphaPaint;
import com.airbnb.lottie.LottieDrawable;

import lottie.animatable.ShapeTransform;
import lottie.animation.AnimatableTransform;
import lottie.animation.KeyframeAnimation;
import lottie.composition.LottieComposition;
import lottie.keypath.KeyPath;
import lottie.keypath.KeyPathElement;
import lottie.layer.BaseLayer;
import lottie.model.ContentModel;
import lottie.model.ShapeGroup;
import lottie.utils.CanvasUtils;
import lottie.value.LottieValueCallback;

import java.util.ArrayList;
import java.util.List;

public class ContentGroup implements DrawingContent, PathContent, KeyframeAnimation.ValueCallbackHost, KeyPathElement {
  private final Paint paint = new AlphaPaint();
  private final RectF bounds = new RectF();
  private final Matrix matrix = new Matrix();
  private final Path path = new Path();
  private final RectF contentBounds = new RectF();
  private final String name;
  private final LottieDrawable lottieDrawable;
  private final List<Content> contents;
  private final boolean hidden;
  private List<PathContent> pathContents;
  private AnimatableTransform transform;

  public ContentGroup(LottieDrawable lottieDrawable, BaseLayer layer, ShapeGroup shapeGroup,
      LottieComposition composition) {
    this(
        lottieDrawable,
        layer,
        shapeGroup.getName(),
        shapeGroup.isHidden(),
        createContents(lottieDrawable, composition, layer, shapeGroup.getItems()),
        findTransform(shapeGroup.getItems()));
  }

  ContentGroup(LottieDrawable lottieDrawable, BaseLayer layer, String name, boolean hidden,
      List<Content> contents, ShapeTransform transform) {
    this.name = name;
    this.lottieDrawable = lottieDrawable;
    this.hidden = hidden;
    this.contents = contents;
    // Without a ShapeTransform the transform field stays null, and every later use checks for
    // that.
    if (transform != null) {
      this.transform = transform.createAnimation();
      this.transform.addAnimationsToLayer(layer);
      this.transform.addListener(this);
    }

    // Attach content modifiers after all the contents are created.
    List contentModifiers = new ArrayList<>();
    // Modifiers are collected from last to first and then attached from the end of that list, so
    // they attach in original list order; each receives an iterator placed after the last content.
    for (int i = contents.size() - 1; i >= 0; i--) {
      Content content = contents.get(i);
      if (content instanceof ContentModifier) {
        contentModifiers.add((ContentModifier) content);
      }
    }

    for (int i = contentModifiers.size() - 1; i >= 0; i--) {
      ((ContentModifier) contentModifiers.get(i))
          .attach(contents.listIterator(contents.size()));
    }
  }

  // 将每个ContentModel转换为Content，跳过返回null的模型
  private static List<Content> createContents(LottieDrawable drawable, LottieComposition composition,
                                         BaseLayer layer, List<ContentModel> contentModels) {
    // Models whose toContent returns null are dropped, so contents can be shorter than the model
    // list.
    List<Content> contents = new ArrayList<>(contentModels.size());
    for (int i = 0; i < contentModels.size(); i++) {
      Content content = contentModels.get(i).toContent(drawable, composition,
          layer);
      if (content != null) {
        contents.add(content);
      }
    }
    return contents;
  }

  // 返回列表中第一个ShapeTransform，没有则返回null
  static ShapeTransform findTransform(List<ContentModel> contentModels) {
    // Only the first ShapeTransform counts; later ones in the same list are ignored.
    for (int i = 0; i < contentModels.size(); i++) {
      ContentModel contentModel = contentModels.get(i);
      if (contentModel instanceof ShapeTransform) {
        return (ShapeTransform) contentModel;
      }
    }
    return null;
  }

  // 该group的内容中有两个及以上的绘制内容
  private boolean hasMultipleShapeContent() {
    int count = 0;
    for (int i = 0; i < contents.size(); i++) {
      // Only DrawingContent entries are counted, and the loop stops at the second one.
      if (contents.get(i) instanceof DrawingContent && ++count >= 2) {
        return true;
      }
    }
    return false;
  }

  @Override public void getBounds(RectF outBounds, Matrix parentMatrix,
                                  boolean applyParents) {
    // The shared matrix is copied from parentMatrix so the caller's matrix is left unchanged.
    matrix.set(parentMatrix); // 目的在于不改变传入参数值
    if (transform != null) {
      matrix.preConcat(transform.getMatrix());
    }

    // outBounds is only unioned into, never cleared here, so the caller must reset it first.
    contentBounds.set(0, 0, 0, 0);
    for (int i = contents.size() - 1; i >= 0; i--) {
      Content content = contents.get(i);
      if (content instanceof DrawingContent) {
        ((DrawingContent) content).getBounds(contentBounds, matrix, applyParents);
        outBounds.union(contentBounds);
      }
    }
  }

  @Override public void setValueCallback(Object property, LottieValueCallback callback) {
    if (transform != null) {
      transform.setValue(property, callback);
    }
  }

  @Override public void invalidate() {
    lottieDrawable.invalidateSelf();
  }

  @Override public void setContents(List contentsBefore, List contentsAfter) {
    // Walking backwards, each child's "before" list holds the outer contents plus the children
    // after it, and its "after" list holds those before it; for [A, B, C], C gets before = outer
    // and after = [A, B], B gets before = outer + [C] and after = [A].
    List myContentsBefore = new ArrayList<>(contentsBefore.size() + contents.size());
    myContentsBefore.addAll(contentsBefore);
    for (int i = contents.size() - 1; i >= 0; i--) {
      Content content = contents.get(i);
      content.setContents(myContentsBefore, contents.subList(0, i));
      myContentsBefore.add(content);
    }
  }

  @Override public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
    if (this.hidden) {
      return;
    }

    matrix.set(parentMatrix);
    // 应用变换矩阵
    if (transform != null) {
      matrix.preConcat(transform.getMatrix());
      // Opacity is a percentage and scales the incoming alpha; for example, opacity 50 and
      // parentAlpha 200 give 0.5 × 200 / 255 × 255 = 100, and a null opacity counts as 100.
      parentAlpha = (int) (((transform.getOpacity() == null
          ? 100
          : ((Integer) transform.getOpacity().getValue())) / 100f * parentAlpha) / 255f * 255);
    }

    // An offscreen layer is needed only when opacity is applied to layers, there are two or more
    // drawing contents, and alpha is not fully opaque, so overlapping shapes blend once as a unit.
    boolean isSaveLayerRequired =  // 判断图层是否需要合成
        lottieDrawable.isApplyingOpacityToLayersEnabled() && hasMultipleShapeContent()
            && parentAlpha != 255;
    if (isSaveLayerRequired) {
      // 计算边界和图层保存逻辑
      bounds.set(0, 0, 0, 0);
      getBounds(bounds, matrix, true);

      paint.setAlpha(parentAlpha);
      // 调用CanvasUtils.saveLayer保存画布状态
      CanvasUtils.saveLayer(canvas, bounds, paint);
    }
    if (isSaveLayerRequired) {
      // With a saved layer the paint already carries the alpha, so children draw fully opaque to
      // avoid applying it twice.
      parentAlpha = 255;
    }

    for (int i = contents.size() - 1; i >= 0; i--) {
      Object content = contents.get(i);
      if (content instanceof DrawingContent) {
        ((DrawingContent) content).draw(canvas, matrix, parentAlpha);
      }
    }

    // Restore pairs with the saveLayer above and runs under the same condition.
    if (isSaveLayerRequired) {
      // 恢复画布状态
      canvas.restore();
    }
  }

  @Override public Path getPath() {
    // The path uses only the group transform, not a parent matrix, starting from identity when
    // there is none.
    matrix.reset();
    if (transform != null) {
      matrix.set(transform.getMatrix());
    }
    path.reset();

    if (hidden) {
      // A hidden group yields an empty path; the returned Path is the shared field and is rebuilt
      // by the next call.
      return path;
    }
    for (int i = contents.size() - 1; i >= 0; i--) {
      Content content = contents.get(i);
      if (content instanceof PathContent) {
        path.addPath(((PathContent) content).getPath(), matrix);
      }
    }
    return path;
  }

  @Override public String getName() {
    return name;
  }

  @Override public void resolveKeyPath(
      KeyPath keyPath, int depth, List accumulator, KeyPath currentPartialKeyPath) {
    // A group named "__container" is passed through even when it does not match and adds no key of
    // its own.
    if (!keyPath.matches(getName(), depth) && !"__container".equals(getName())) {
      // Eh, we don't match and we can't propagate.
      return;
    }

    if (!"__container".equals(getName())) {
      currentPartialKeyPath = currentPartialKeyPath.addKey(getName());

      if (keyPath.fullyResolvesTo(getName(), depth)) {
        accumulator.add(currentPartialKeyPath.resolve(this));
      }
    }

    if (keyPath.propagatesTo(getName(), depth)) {
      depth += keyPath.incrementDepthBy(getName(), depth);
      for (int i = 0; i < contents.size(); i++) {
        Content content = contents.get(i);
        if (content instanceof KeyPathElement) {
          ((KeyPathElement) content).resolveKeyPath(keyPath, depth, accumulator,
              currentPartialKeyPath);
        }
      }
    }
  }

  public List getContents() {
    return contents;
  }

  List getPathContents() {
    // The list is built once on first use and cached; later changes to contents are not reflected.
    if (pathContents == null) {
      pathContents = new ArrayList<>();
      for (int i = 0; i < contents.size(); i++) {
        Content content = contents.get(i);
        if (content instanceof PathContent) {
          pathContents.add((PathContent) content);
        }
      }
    }
    return pathContents;
  }

  Matrix getTransformMatrix() {
    if (transform != null) {
      return transform.getMatrix();
    }
    // Without a transform this returns the shared matrix reset to identity, which other methods of
    // this group later overwrite.
    matrix.reset();
    return matrix;
  }
}
