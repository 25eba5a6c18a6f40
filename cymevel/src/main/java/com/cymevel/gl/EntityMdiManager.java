/*
 * Draws living entities with one OpenGL 4.3 multi-draw-indirect call per texture batch, in place
 * of per-entity vertex submission. init compiles a skinning shader. The first queueEntity for an
 * entity type reads the renderer's model parts by reflection into shared vertex and index lists
 * with up to 16 bones, uploads them and caches the mesh by registry name. Each later queueEntity
 * poses the model, copies its bone angles and offsets into a QueuedInstance filed under one or
 * more BatchKeys, and draws the remaining render layers at once. flush or flushDirect then uploads
 * each batch to a shader storage buffer, issues the indirect draw and empties the queue; cleanup
 * frees the GL objects and caches.
 */
package com.cymevel.gl;

import com.cymevel.Config;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;

/**
 * All state is static, so the class serves a single GL context, and every method that issues GL
 * calls needs that context current on the calling thread.
 */
public class EntityMdiManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set at the end of each flush that gets past its early return; otherwise the value from the
     * last such flush remains. It counts instances per batch, so a villager with type, profession
     * and level overlays adds 4.
     */
    public static int lastFrameRenderedEntities = 0;
    /**
     * Number of indirect draws issued, one per batch whose list is non-empty and whose mesh is
     * cached.
     */
    public static int lastFrameBatches = 0;

    /**
     * Becomes true only after both shaders compile and link; queueEntity returns false and flush
     * returns at once while it is false, and cleanup sets it back.
     */
    private static boolean initialized = false;
    
    // volatileによる投影行列のスレッド間共有
    public static volatile Matrix4f cachedProjMatrix = null;

    public static boolean isInitialized() {
        return initialized;
    }

    // GLモデルのVAOおよびSSBO
    private static int mdiProgram = -1;
    /**
     * -1 means the GL name has not been generated. rebuildBuffers creates all five buffer-side
     * objects together on the first mesh upload; cleanup deletes them and resets them to -1, so
     * the next upload generates them again.
     */
    private static int vao = -1;
    private static int sharedVbo = -1;
    private static int sharedEbo = -1;
    private static int indirectBuffer = -1;
    private static int ssbo = -1;

    /**
     * Fetched once after linking; a location of -1 makes GL ignore the matching glUniform call.
     */
    private static int locProjMatrix = -1;
    private static int locParentIds = -1;
    private static int locLocalTranslations = -1;

    // Mesh Data structures
    public static class SkinnedVertex {
        /**
         * One interleaved vertex of 9 floats (36 bytes) in the shared VBO, in the order
         * rebuildBuffers writes: position, texture coordinates, normal, bone id. Positions are
         * already divided by 16 when built.
         */
        public final float x, y, z;
        public final float u, v;
        public final float nx, ny, nz;
        /**
         * Index into the per-instance bone array, 0 to 15; it is stored as a float in the VBO and
         * turned back into an int in the vertex shader.
         */
        public final int boneId;

        public SkinnedVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int boneId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.boneId = boneId;
        }
    }

    /**
     * Records where a model's geometry sits in the shared buffers and the static skeleton needed
     * to pose it. firstIndex and indexCount select the mesh's range of the index buffer. GL adds
     * vertexOffset to every index, because indices are stored relative to the mesh's own first
     * vertex.
     */
    public static class EntityMeshInfo {
        public final int firstIndex;
        public final int indexCount;
        public final int vertexOffset;
        public final List<ModelPart> allParts;
        /**
         * Only the first 16 parts of allParts have an entry; parts without one contribute no
         * vertices and no bone data.
         */
        public final Map<ModelPart, Integer> partToBoneId;
        public final List<ModelPart> roots;
        /**
         * 16 entries, -1 for a bone with no numbered parent; the vertex shader follows these links
         * to chain the bone matrices.
         */
        public final int[] parentIds;
        public final float[] localTranslations; // 親からの静的なピクセル座標から読み込んだオフセット
        /**
         * Raw values captured at extraction for each bone, not divided by 16; queueEntity
         * subtracts them from the live part values so that the per-frame translation is only the
         * change since extraction.
         */
        public final float[] staticX;
        public final float[] staticY;
        public final float[] staticZ;

        public EntityMeshInfo(int firstIndex, int indexCount, int vertexOffset, 
                              List<ModelPart> allParts, Map<ModelPart, Integer> partToBoneId, List<ModelPart> roots,
                              int[] parentIds, float[] localTranslations,
                              float[] staticX, float[] staticY, float[] staticZ) {
            this.firstIndex = firstIndex;
            this.indexCount = indexCount;
            this.vertexOffset = vertexOffset;
            this.allParts = allParts;
            this.partToBoneId = partToBoneId;
            this.roots = roots;
            this.parentIds = parentIds;
            this.localTranslations = localTranslations;
            this.staticX = staticX;
            this.staticY = staticY;
            this.staticZ = staticZ;
        }
    }

    /**
     * Grows with every extracted mesh and is cleared only by cleanup; each mesh owns one
     * contiguous run, and the whole list is uploaded again whenever a mesh is added.
     */
    private static final List<SkinnedVertex> ALL_VERTICES = new ArrayList<>();
    /**
     * Each index is relative to its mesh's first vertex, not to the start of ALL_VERTICES.
     */
    private static final List<Integer> ALL_INDICES = new ArrayList<>();
    /**
     * Keyed by entity registry name, or by that name plus "_outer" for the slime outer shell; an
     * entry is never replaced once stored.
     */
    private static final Map<String, EntityMeshInfo> MESHES = new HashMap<>();

    /**
     * Groups queued instances that can share one indirect draw: same overlay layer, mesh and
     * texture. Layer 0 holds base bodies; layers 1 to 3 hold the villager type, profession and
     * level overlays, and layer 1 also holds the slime outer shell.
     */
    public static class BatchKey implements Comparable<BatchKey> {
        public final int layerOrder;
        public final ResourceLocation texture;
        public final String registryName;

        public BatchKey(int layerOrder, ResourceLocation texture, String registryName) {
            this.layerOrder = layerOrder;
            this.texture = texture;
            this.registryName = registryName;
        }

        @Override
        public int compareTo(BatchKey o) {
            // The TreeMap in BATCHES uses this order, so flush draws every layer-0 batch before
            // any layer 1, then 2, then 3, and overlays land on bodies already in the depth
            // buffer; within a layer, batches follow registry name and then texture. Zero here
            // matches equals, so a key behaves alike in BATCHES and in hash-based maps.
            int cmp = Integer.compare(this.layerOrder, o.layerOrder);
            if (cmp != 0) return cmp;
            cmp = this.registryName.compareTo(o.registryName);
            if (cmp != 0) return cmp;
            return this.texture.compareTo(o.texture);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BatchKey batchKey = (BatchKey) o;
            return layerOrder == batchKey.layerOrder && texture.equals(batchKey.texture) && registryName.equals(batchKey.registryName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(layerOrder, texture, registryName);
        }
    }

    /**
     * One entity's per-instance data, which flush writes as one 156-float EntityInstance record of
     * the storage buffer. The same object can sit in several batches when a villager or slime
     * needs overlay draws, so every layer uses the identical pose, bones, light and overlay.
     */
    private static class QueuedInstance {
        final Matrix4f modelView;
        /**
         * Both arrays hold 16 vec4 slots indexed by bone id, in the shader's BoneData order; flush
         * interleaves one rotation slot and one translation slot per bone.
         */
        final float[] boneRotations;    // size 64 (16 * vec4: x, y, z, s)
        final float[] boneTranslations; // size 64 (16 * vec4: dx, dy, dz, pad)
        final float r, g, b, a;
        final float overlayR, overlayG, overlayB, overlayA;
        /**
         * Kept as floats; the fragment shader rounds and clamps them to 0..15 before fetching the
         * lightmap texel.
         */
        final float blockLight, skyLight;

        QueuedInstance(Matrix4f modelView, float[] boneRotations, float[] boneTranslations, float r, float g, float b, float a, float overlayR, float overlayG, float overlayB, float overlayA, float blockLight, float skyLight) {
            // The matrix is copied because the caller's matrix can change after queuing; the bone
            // arrays are kept by reference, which holds up because queueEntity allocates new ones
            // on every call.
            this.modelView = new Matrix4f(modelView);
            this.boneRotations = boneRotations;
            this.boneTranslations = boneTranslations;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.overlayR = overlayR;
            this.overlayG = overlayG;
            this.overlayB = overlayB;
            this.overlayA = overlayA;
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }
    }

    /**
     * Filled by queueEntity and emptied by flush, clearQueue or cleanup; the iteration order of
     * this TreeMap is the draw order.
     */
    private static final NavigableMap<BatchKey, List<QueuedInstance>> BATCHES = new TreeMap<>();

    /**
     * Draws the queue for a caller that has no projection at hand, using cachedProjMatrix and a
     * fresh PoseStack. When no matrix is cached it returns without touching BATCHES, so the queued
     * instances wait for the next flush or clearQueue.
     */
    public static void flushDirect() {
        if (!initialized || BATCHES.isEmpty() || cachedProjMatrix == null) return;
        flush(new PoseStack(), cachedProjMatrix);
    }

    /**
     * Calls after a success return at once. An unsupported GL version leaves initialized false, so
     * queueEntity keeps returning false; a shader failure also runs cleanup, which deletes any
     * program object created before the error.
     */
    public static void init() {
        if (initialized) return;
        if (!GLShaderManager.isSupported()) {
            LOGGER.warn("[GPU MDI] OpenGL 4.3 not supported. MDI disabled.");
            return;
        }
        try {
            initShaders();
            initialized = true;
            LOGGER.info("[GPU MDI] EntityMdiManager dynamically initialized.");
        } catch (Exception e) {
            LOGGER.error("[GPU MDI] Failed to initialize MDI shaders", e);
            cleanup();
        }
    }

    /**
     * Compiles and links both shaders, fetches the three per-mesh uniform locations, and sets the
     * sampler units once: textureSampler reads unit 0, where bindEntityTexture binds entity
     * textures, and lightMapSampler reads unit 2, which flush prepares before drawing. A compile
     * or link error throws with the GL info log in the message.
     */
    private static void initShaders() {
        // Each vertex finds its instance record through gl_InstanceID and its bone through
        // inBoneId. getLocalMatrix builds translate(static plus dynamic offset) times Rz, Ry, Rx
        // and scale; getBoneMatrix multiplies parents on the left while walking parentIds, for at
        // most 6 levels, and stops at -1. For bone 3 with parent 1 and no grandparent, the result
        // is L1 * L3. A scale of 0 collapses that bone's vertices, and those of its child bones,
        // to the bone origin. Normals are not renormalized here.
        String vertSource = 
            "#version 430 core\n" +
            "layout(location = 0) in vec3 inPosition;\n" +
            "layout(location = 1) in vec2 inTexCoord;\n" +
            "layout(location = 2) in vec3 inNormal;\n" +
            "layout(location = 3) in float inBoneId;\n" +
            "\n" +
            "layout(location = 0) out vec2 fragTexCoord;\n" +
            "layout(location = 1) out vec3 fragNormal;\n" +
            "layout(location = 2) out vec4 fragColor;\n" +
            "layout(location = 3) out vec4 fragOverlay;\n" +
            "layout(location = 4) out vec2 fragLight;\n" +
            "\n" +
            "struct BoneData {\n" +
            "    vec4 rotation;    // xyz: xRot, yRot, zRot, w: scale\n" +
            "    vec4 translation; // xyz: dx, dy, dz, w: 0.0\n" +
            "};\n" +
            "\n" +
            "struct EntityInstance {\n" +
            "    mat4 modelViewMatrix;\n" +
            "    BoneData bones[16];\n" +
            "    vec4 color;\n" +
            "    vec4 overlayColor;\n" +
            "    vec4 lightCoords;\n" +
            "};\n" +
            "\n" +
            "layout(std430, binding = 0) readonly buffer InstanceBuffer {\n" +
            "    EntityInstance instances[];\n" +
            "};\n" +
            "\n" +
            "uniform mat4 projMatrix;\n" +
            "uniform int parentIds[16];\n" +
            "uniform vec3 localTranslations[16];\n" +
            "\n" +
            "mat4 getLocalMatrix(int id, EntityInstance inst) {\n" +
            "    vec4 rot = inst.bones[id].rotation;\n" +
            "    vec4 trans = inst.bones[id].translation;\n" +
            "    \n" +
            "    float rx = rot.x;\n" +
            "    float ry = rot.y;\n" +
            "    float rz = rot.z;\n" +
            "    float scale = rot.w;\n" +
            "    \n" +
            "    // 静的配置＋動的のオフセットを加算\n" +
            "    vec3 t = localTranslations[id] + trans.xyz;\n" +
            "    \n" +
            "    mat4 m = mat4(1.0);\n" +
            "    m[3][0] = t.x;\n" +
            "    m[3][1] = t.y;\n" +
            "    m[3][2] = t.z;\n" +
            "    \n" +
            "    if (rz != 0.0) {\n" +
            "        float cz = cos(rz);\n" +
            "        float sz = sin(rz);\n" +
            "        mat4 r = mat4(1.0);\n" +
            "        r[0][0] = cz; r[0][1] = sz;\n" +
            "        r[1][0] = -sz; r[1][1] = cz;\n" +
            "        m = m * r;\n" +
            "    }\n" +
            "    if (ry != 0.0) {\n" +
            "        float cy = cos(ry);\n" +
            "        float sy = sin(ry);\n" +
            "        mat4 r = mat4(1.0);\n" +
            "        r[0][0] = cy; r[0][2] = -sy;\n" +
            "        r[2][0] = sy; r[2][2] = cy;\n" +
            "        m = m * r;\n" +
            "    }\n" +
            "    if (rx != 0.0) {\n" +
            "        float cx = cos(rx);\n" +
            "        float sx = sin(rx);\n" +
            "        mat4 r = mat4(1.0);\n" +
            "        r[1][1] = cx; r[1][2] = sx;\n" +
            "        r[2][1] = -sx; r[2][2] = cx;\n" +
            "        m = m * r;\n" +
            "    }\n" +
            "    if (scale != 1.0) {\n" +
            "        mat4 s = mat4(1.0);\n" +
            "        s[0][0] = scale;\n" +
            "        s[1][1] = scale;\n" +
            "        s[2][2] = scale;\n" +
            "        m = m * s;\n" +
            "    }\n" +
            "    return m;\n" +
            "}\n" +
            "\n" +
            "mat4 getBoneMatrix(int id, EntityInstance inst) {\n" +
            "    mat4 m = mat4(1.0);\n" +
            "    int current = id;\n" +
            "    for (int i = 0; i < 6; i++) {\n" +
            "        if (current < 0 || current >= 16) break;\n" +
            "        m = getLocalMatrix(current, inst) * m;\n" +
            "        current = parentIds[current];\n" +
            "    }\n" +
            "    return m;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    EntityInstance inst = instances[gl_InstanceID];\n" +
            "    int boneId = int(inBoneId);\n" +
            "    mat4 boneMat = getBoneMatrix(boneId, inst);\n" +
            "    \n" +
            "    vec4 localPos = boneMat * vec4(inPosition, 1.0);\n" +
            "    vec4 viewPos = inst.modelViewMatrix * localPos;\n" +
            "    gl_Position = projMatrix * viewPos;\n" +
            "    \n" +
            "    fragTexCoord = inTexCoord;\n" +
            "    \n" +
            "    mat3 normalMat = mat3(inst.modelViewMatrix) * mat3(boneMat);\n" +
            "    fragNormal = normalMat * inNormal;\n" +
            "    \n" +
            "    fragColor = inst.color;\n" +
            "    fragOverlay = inst.overlayColor;\n" +
            "    fragLight = inst.lightCoords.xy;\n" +
            "}\n";

        // Texels with alpha below 0.1 are discarded. The lightmap is read with texelFetch at
        // integer (block, sky) coordinates, so light (14.6, 3.2) becomes texel (15, 3). A black or
        // transparent texel is replaced by a grey of max(0.2, 0.9·block/15, 0.6·sky/15): full
        // block light gives 0.9 and darkness gives 0.2. A fixed directional term scales brightness
        // between 0.6 and 1.0, and a positive overlay alpha mixes toward the overlay colour.
        String fragSource = 
            "#version 430 core\n" +
            "layout(location = 0) in vec2 fragTexCoord;\n" +
            "layout(location = 1) in vec3 fragNormal;\n" +
            "layout(location = 2) in vec4 fragColor;\n" +
            "layout(location = 3) in vec4 fragOverlay;\n" +
            "layout(location = 4) in vec2 fragLight;\n" +
            "\n" +
            "layout(location = 0) out vec4 outColor;\n" +
            "\n" +
            "uniform sampler2D textureSampler;\n" +
            "uniform sampler2D lightMapSampler;\n" +
            "\n" +
            "void main() {\n" +
            "    vec4 texColor = texture(textureSampler, fragTexCoord);\n" +
            "    if (texColor.a < 0.1) {\n" +
            "        discard;\n" +
            "    }\n" +
            "    \n" +
            "    // バニラ準拠のライトマップサンプリング (x: blockLight 0..15, y: skyLight 0..15)\n" +
            "    ivec2 lightCoord = clamp(ivec2(round(fragLight)), 0, 15);\n" +
            "    vec4 lightColor = texelFetch(lightMapSampler, lightCoord, 0);\n" +
            "    \n" +
            "    // 安全フォールバック: 万一ライトマップテクスチャが未バインド（黒/透明）の場合の保険\n" +
            "    if (lightColor.a < 0.1 || dot(lightColor.rgb, vec3(1.0)) < 0.001) {\n" +
            "        float b = fragLight.x / 15.0;\n" +
            "        float s = fragLight.y / 15.0;\n" +
            "        lightColor = vec4(vec3(max(0.2, max(b * 0.9, s * 0.6))), 1.0);\n" +
            "    }\n" +
            "    \n" +
            "    // 自然な立体感（陰影）のためのディフューズ計算\n" +
            "    vec3 normal = normalize(fragNormal);\n" +
            "    vec3 lightDir = normalize(vec3(0.2, 1.0, -0.7));\n" +
            "    float diff = max(dot(normal, lightDir), 0.0);\n" +
            "    float diffuseFactor = 0.6 + 0.4 * diff;\n" +
            "    \n" +
            "    vec3 finalRgb = texColor.rgb * fragColor.rgb * lightColor.rgb * diffuseFactor;\n" +
            "    \n" +
            "    if (fragOverlay.a > 0.0) {\n" +
            "        finalRgb = mix(finalRgb, fragOverlay.rgb, fragOverlay.a);\n" +
            "    }\n" +
            "    \n" +
            "    outColor = vec4(finalRgb, texColor.a * fragColor.a);\n" +
            "}\n";

        // Each shader is deleted on every failure path that has created it, and both are deleted
        // after a successful link, since a linked program does not need its shader objects.
        int vertShader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        GL20.glShaderSource(vertShader, vertSource);
        GL20.glCompileShader(vertShader);
        if (GL20.glGetShaderi(vertShader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(vertShader);
            GL20.glDeleteShader(vertShader);
            throw new RuntimeException("Vertex shader compilation failed: " + log);
        }

        int fragShader = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
        GL20.glShaderSource(fragShader, fragSource);
        GL20.glCompileShader(fragShader);
        if (GL20.glGetShaderi(fragShader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(fragShader);
            GL20.glDeleteShader(vertShader);
            GL20.glDeleteShader(fragShader);
            throw new RuntimeException("Fragment shader compilation failed: " + log);
        }

        mdiProgram = GL20.glCreateProgram();
        GL20.glAttachShader(mdiProgram, vertShader);
        GL20.glAttachShader(mdiProgram, fragShader);
        GL20.glLinkProgram(mdiProgram);
        if (GL20.glGetProgrami(mdiProgram, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            // The program itself is deleted by cleanup().
            GL20.glDeleteShader(vertShader);
            GL20.glDeleteShader(fragShader);
            throw new RuntimeException("Shader program linking failed: " + GL20.glGetProgramInfoLog(mdiProgram));
        }

        GL20.glDeleteShader(vertShader);
        GL20.glDeleteShader(fragShader);

        locProjMatrix = GL20.glGetUniformLocation(mdiProgram, "projMatrix");
        locParentIds = GL20.glGetUniformLocation(mdiProgram, "parentIds");
        locLocalTranslations = GL20.glGetUniformLocation(mdiProgram, "localTranslations");

        // テクスチャサンプラーのユニット割り当てを初回のみ設定
        GL20.glUseProgram(mdiProgram);
        int locTexSampler = GL20.glGetUniformLocation(mdiProgram, "textureSampler");
        if (locTexSampler != -1) {
            GL20.glUniform1i(locTexSampler, 0);
        }
        int locLightSampler = GL20.glGetUniformLocation(mdiProgram, "lightMapSampler");
        if (locLightSampler != -1) {
            GL20.glUniform1i(locLightSampler, 2);
        }
        // The program is unbound again, so initShaders leaves no program of its own active.
        GL20.glUseProgram(0);
    }

    /**
     * Reads ModelPart's private child map under either of its two field names. On any failure it
     * logs and returns an empty map, so the model is treated as flat: no parent links, every part
     * a root, and addChildrenParts finds no nested parts.
     */
    private static Map<String, ModelPart> getChildren(ModelPart part) {
        try {
            java.lang.reflect.Field childrenField;
            try {
                childrenField = ModelPart.class.getDeclaredField("children");
            } catch (NoSuchFieldException e) {
                childrenField = ModelPart.class.getDeclaredField("f_104213_");
            }
            childrenField.setAccessible(true);
            return (Map<String, ModelPart>) childrenField.get(part);
        } catch (Exception e) {
            LOGGER.error("Failed to get ModelPart children via reflection", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the cached mesh, or builds one from the model of the entity's renderer. A renderer
     * that is not a LivingEntityRenderer, or any exception, gives null, and queueEntity then
     * returns false. A failed extraction is not cached, so it is tried again on the next call.
     */
    private static EntityMeshInfo getOrExtractMesh(String registryName, LivingEntity entity) {
        EntityMeshInfo info = MESHES.get(registryName);
        if (info != null) return info;

        try {
            EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
            if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
                return null;
            }
            EntityModel<?> model = livingRenderer.m_7200_();

            return extractMeshFromModel(registryName, model);
        } catch (Exception e) {
            LOGGER.error("Failed to extract model mesh for " + registryName, e);
            return null;
        }
    }

    /**
     * Scans the renderer's layers for a SlimeOuterLayer and takes the first non-null
     * EntityModel-typed field found in that layer's class or its superclasses. The mesh is cached
     * under outerRegistryName, so it gets its own vertex range but is posed with the body's bone
     * data; the result is null when no such layer or field turns up.
     */
    private static EntityMeshInfo getOrExtractSlimeOuterMesh(String outerRegistryName, LivingEntity entity) {
        EntityMeshInfo info = MESHES.get(outerRegistryName);
        if (info != null) return info;

        try {
            EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
            if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
                return null;
            }

            List<?> layers = getLayersList(livingRenderer);
            if (layers != null) {
                for (Object layer : layers) {
                    if (layer instanceof net.minecraft.client.renderer.entity.layers.SlimeOuterLayer) {
                        Class<?> clazz = layer.getClass();
                        while (clazz != null && clazz != Object.class) {
                            for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
                                if (EntityModel.class.isAssignableFrom(field.getType())) {
                                    field.setAccessible(true);
                                    EntityModel<?> outerModel = (EntityModel<?>) field.get(layer);
                                    if (outerModel != null) {
                                        return extractMeshFromModel(outerRegistryName, outerModel);
                                    }
                                }
                            }
                            clazz = clazz.getSuperclass();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to extract slime outer mesh", e);
        }
        return null;
    }

    /**
     * Gathers parts from the model's ModelPart fields and their children, makes the first 16 into
     * bones 0 to 15, and takes parent links from the child maps. It appends vertices to
     * ALL_VERTICES and indices to ALL_INDICES, then uploads the full buffers again. It returns
     * null without caching when no parts are found or anything throws.
     */
    private static EntityMeshInfo extractMeshFromModel(String registryName, Object model) {
        EntityMeshInfo info = MESHES.get(registryName);
        if (info != null) return info;

        try {
            List<ModelPart> allParts = new ArrayList<>();
            Map<ModelPart, String> partNames = new HashMap<>();
            extractModelParts(model, allParts, partNames);

            if (allParts.isEmpty()) return null;

            Map<ModelPart, Integer> partToBoneId = new HashMap<>();
            // Ids follow discovery order: a model with 20 parts gives ids 0 to 15 to the first 16
            // and none to the last 4, whose geometry is then left out of the mesh.
            int boneCount = 0;
            for (ModelPart part : allParts) {
                if (boneCount < 16) {
                    partToBoneId.put(part, boneCount++);
                }
            }

            // A part listed in any other part's child map is not a root; every other part, such as
            // a top-level field with no parent, goes into roots.
            Set<ModelPart> allChildren = new HashSet<>();
            for (ModelPart part : allParts) {
                allChildren.addAll(getChildren(part).values());
            }

            List<ModelPart> roots = new ArrayList<>();
            for (ModelPart part : allParts) {
                if (!allChildren.contains(part)) {
                    roots.add(part);
                }
            }

            // A bone whose parent has no id keeps -1, which ends the shader's parent walk.
            int[] parentIds = new int[16];
            Arrays.fill(parentIds, -1);
            float[] localTranslations = new float[16 * 3];
            float[] staticX = new float[16];
            float[] staticY = new float[16];
            float[] staticZ = new float[16];

            for (ModelPart part : allParts) {
                Integer id = partToBoneId.get(part);
                if (id == null || id >= 16) continue;

                staticX[id] = part.f_104200_;
                staticY[id] = part.f_104201_;
                staticZ[id] = part.f_104202_;

                // Static offset in the shader's units: a part value of 8 gives 0.5. The shader
                // adds the per-frame delta from queueEntity to it to rebuild the part's live
                // offset.
                localTranslations[id * 3 + 0] = part.f_104200_ / 16.0f;
                localTranslations[id * 3 + 1] = part.f_104201_ / 16.0f;
                localTranslations[id * 3 + 2] = part.f_104202_ / 16.0f;

                // A child listed under several parents ends up with the id of whichever parent
                // comes last in allParts.
                for (ModelPart child : getChildren(part).values()) {
                    Integer childId = partToBoneId.get(child);
                    if (childId != null && childId < 16) {
                        parentIds[childId] = id;
                    }
                }
            }

            // Taken before appending, so the indirect command can point GL at this mesh's first
            // vertex and first index.
            int vertexOffset = ALL_VERTICES.size();
            int firstIndex = ALL_INDICES.size();

            int localVertexCounter = 0;
            for (ModelPart part : allParts) {
                Integer boneId = partToBoneId.get(part);
                if (boneId == null) continue;

                List<SkinnedVertex> partVertices = extractPartVertices(part, boneId);
                // Vertices are taken in groups of four, and each group is split into triangles
                // (0,1,2) and (0,2,3). A part with six four-vertex polygons yields 24 vertices and
                // 36 indices; the next part's first group then has base 24, because indices count
                // from the mesh's first vertex rather than the part's.
                for (int i = 0; i < partVertices.size(); i += 4) {
                    // A trailing group of fewer than four vertices is not emitted.
                    if (i + 3 >= partVertices.size()) break;
                    ALL_VERTICES.add(partVertices.get(i));
                    ALL_VERTICES.add(partVertices.get(i + 1));
                    ALL_VERTICES.add(partVertices.get(i + 2));
                    ALL_VERTICES.add(partVertices.get(i + 3));

                    int base = localVertexCounter + i;
                    ALL_INDICES.add(base + 0);
                    ALL_INDICES.add(base + 1);
                    ALL_INDICES.add(base + 2);
                    
                    ALL_INDICES.add(base + 0);
                    ALL_INDICES.add(base + 2);
                    ALL_INDICES.add(base + 3);
                }
                localVertexCounter += partVertices.size();
            }

            int indexCount = ALL_INDICES.size() - firstIndex;
            info = new EntityMeshInfo(firstIndex, indexCount, vertexOffset, allParts, partToBoneId, roots, parentIds, localTranslations, staticX, staticY, staticZ);
            MESHES.put(registryName, info);

            // Runs for every new mesh, so each upload costs as much as all the meshes extracted so
            // far.
            rebuildBuffers();
            LOGGER.info("[GPU MDI] Extracted static skeleton and mesh for: " + registryName + " (" + indexCount + " indices)");
            return info;
        } catch (Exception e) {
            LOGGER.error("Failed to extract model mesh for " + registryName, e);
            return null;
        }
    }

    /**
     * Walks the model's class and its superclasses, collecting every non-null ModelPart field and,
     * depth first, all its nested children. Duplicates are found by searching the list, so a part
     * reached through two fields keeps its first position; a field that cannot be read is skipped
     * without a log. partNames receives names such as field_child_grandchild.
     */
    private static void extractModelParts(Object model, List<ModelPart> outParts, Map<ModelPart, String> partNames) {
        Class<?> clazz = model.getClass();
        while (clazz != null && clazz != Object.class) {
            for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
                if (ModelPart.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        ModelPart part = (ModelPart) field.get(model);
                        if (part != null && !outParts.contains(part)) {
                            outParts.add(part);
                            partNames.put(part, field.getName());
                            addChildrenParts(part, outParts, partNames, field.getName());
                        }
                    } catch (Exception e) {
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Each unseen child is added before its own children, which gives pre-order. A child already
     * in outParts is not descended again, which also stops any cycle.
     */
    private static void addChildrenParts(ModelPart part, List<ModelPart> outParts, Map<ModelPart, String> partNames, String parentName) {
        for (Map.Entry<String, ModelPart> entry : getChildren(part).entrySet()) {
            ModelPart child = entry.getValue();
            if (child != null && !outParts.contains(child)) {
                outParts.add(child);
                partNames.put(child, parentName + "_" + entry.getKey());
                addChildrenParts(child, outParts, partNames, parentName + "_" + entry.getKey());
            }
        }
    }

    /**
     * Reads cube, polygon and vertex data through private fields: the cubes list under either of
     * two names, then polygons, vertices, normal, pos, u and v by name. Positions are divided by
     * 16, while u, v and the polygon normal are copied as stored, so all vertices of a polygon
     * share its normal. A reflection failure logs and returns whatever was gathered before it.
     */
    private static List<SkinnedVertex> extractPartVertices(ModelPart part, int boneId) {
        List<SkinnedVertex> out = new ArrayList<>();
        try {
            java.lang.reflect.Field cubesField;
            try {
                cubesField = ModelPart.class.getDeclaredField("cubes");
            } catch (NoSuchFieldException e) {
                cubesField = ModelPart.class.getDeclaredField("f_104212_");
            }
            cubesField.setAccessible(true);
            List<?> cubes = (List<?>) cubesField.get(part);

            for (Object cube : cubes) {
                java.lang.reflect.Field polygonsField = cube.getClass().getDeclaredField("polygons");
                polygonsField.setAccessible(true);
                Object[] polygons = (Object[]) polygonsField.get(cube);

                for (Object polygon : polygons) {
                    java.lang.reflect.Field verticesField = polygon.getClass().getDeclaredField("vertices");
                    verticesField.setAccessible(true);
                    Object[] vertices = (Object[]) verticesField.get(polygon);

                    java.lang.reflect.Field normalField = polygon.getClass().getDeclaredField("normal");
                    normalField.setAccessible(true);
                    Vector3f normal = (Vector3f) normalField.get(polygon);

                    for (Object vertex : vertices) {
                        java.lang.reflect.Field posField = vertex.getClass().getDeclaredField("pos");
                        posField.setAccessible(true);
                        Vector3f pos = (Vector3f) posField.get(vertex);

                        java.lang.reflect.Field uField = vertex.getClass().getDeclaredField("u");
                        uField.setAccessible(true);
                        float u = uField.getFloat(vertex);

                        java.lang.reflect.Field vField = vertex.getClass().getDeclaredField("v");
                        vField.setAccessible(true);
                        float v = vField.getFloat(vertex);

                        out.add(new SkinnedVertex(
                            pos.x() / 16.0f, pos.y() / 16.0f, pos.z() / 16.0f,
                            u, v,
                            normal.x(), normal.y(), normal.z(),
                            boneId
                        ));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to extract vertices from ModelPart via reflection", e);
        }
        return out;
    }

    /**
     * Uploads ALL_VERTICES and ALL_INDICES into the shared VBO and EBO with GL_STATIC_DRAW,
     * replacing their previous contents, and records the four attribute pointers in the VAO. The
     * element buffer binding is part of VAO state, so binding vao in flush also brings back the
     * EBO. The VAO and buffer names are generated only on the first call.
     */
    private static void rebuildBuffers() {
        if (vao == -1) {
            vao = GL30.glGenVertexArrays();
            sharedVbo = GL15.glGenBuffers();
            sharedEbo = GL15.glGenBuffers();
            indirectBuffer = GL15.glGenBuffers();
            ssbo = GL15.glGenBuffers();
        }

        com.mojang.blaze3d.platform.GlStateManager._glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, sharedVbo);
        // Nine floats per vertex, matching the 36-byte stride below: 3 for position, 2 for
        // texture, 3 for the normal and 1 for the bone id.
        FloatBuffer vBuf = BufferUtils.createFloatBuffer(ALL_VERTICES.size() * 9);
        for (SkinnedVertex v : ALL_VERTICES) {
            vBuf.put(v.x);
            vBuf.put(v.y);
            vBuf.put(v.z);
            vBuf.put(v.u);
            vBuf.put(v.v);
            vBuf.put(v.nx);
            vBuf.put(v.ny);
            vBuf.put(v.nz);
            vBuf.put(v.boneId);
        }
        vBuf.flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vBuf, GL15.GL_STATIC_DRAW);

        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, sharedEbo);
        IntBuffer iBuf = BufferUtils.createIntBuffer(ALL_INDICES.size());
        for (int index : ALL_INDICES) {
            iBuf.put(index);
        }
        iBuf.flip();
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, iBuf, GL15.GL_STATIC_DRAW);

        // Byte offsets 0, 12, 20 and 32 follow from the 3, 2 and 3 floats that come before each
        // attribute; locations 0 to 3 match the layout qualifiers in the vertex shader.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, 36, 32L);
        GL20.glEnableVertexAttribArray(3);

        BufferUploader.m_166835_();
        VertexBuffer.m_85931_();
    }

    /**
     * Returns true once the entity's body is queued for MDI and its other render layers are drawn.
     * It returns false when MDI is off, not initialized, or has no mesh for the entity. It poses
     * the renderer's model, copies each bone's angles, scale and offset change, builds the
     * model-view matrix, queues the instance under the base key and any overlay keys, then draws
     * the remaining layers through bufferSource.
     */
    public static boolean queueEntity(LivingEntity entity, PoseStack poseStack, int packedLight, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        if (!initialized || !Config.entityMDI) return false;

        String registryName = EntityType.m_20613_(entity.m_6095_()).toString();
        EntityMeshInfo mesh = getOrExtractMesh(registryName, entity);
        if (mesh == null) return false;

        // The animation inputs stay 0 unless entity.m_6084_() is true; when m_6162_() is true the
        // swing value is tripled, and the amount is capped at 1.
        float limbSwing = 0.0f;
        float limbSwingAmount = 0.0f;
        if (entity.m_6084_()) {
            limbSwing = entity.f_267362_.m_267756_();
            limbSwingAmount = entity.f_267362_.m_267731_();
            if (entity.m_6162_()) {
                limbSwing *= 3.0f;
            }
            if (limbSwingAmount > 1.0F) {
                limbSwingAmount = 1.0F;
            }
        }

        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYawAbs = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        // The model receives head yaw relative to the body: a body at 90 and a head at 120 give
        // 30.
        float headYawDegrees = headYawAbs - bodyYaw;
        float headPitchDegrees = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());

        EntityRenderer<? super LivingEntity> entityRenderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        LivingEntityRenderer<?, ?> livingRenderer = (entityRenderer instanceof LivingEntityRenderer) ? (LivingEntityRenderer<?, ?>) entityRenderer : null;
        // Without a renderer this uses the same value as getBob's last fallback: the tick counter
        // plus partialTick.
        float ageInTicks = (livingRenderer != null) ? getBob(livingRenderer, entity, partialTick) : (entity.f_19797_ + partialTick);

        // The renderer's model object is posed in place and its parts are read below, right after
        // m_6973_. An exception here leaves the parts as they were, and queuing goes on with those
        // values.
        if (livingRenderer != null) {
            try {
                @SuppressWarnings("unchecked")
                EntityModel<LivingEntity> model = (EntityModel<LivingEntity>) livingRenderer.m_7200_();
                
                // 村人系モデルの帽子パーツを表示状態にする
                if (model instanceof net.minecraft.client.model.VillagerHeadModel villagerHead) {
                    villagerHead.m_7491_(true);
                }
                
                // モデルの各パートの可視状態（visible）を true にリセット
                resetAllPartsVisible(model);
                model.f_102608_ = entity.m_21324_(partialTick);
                model.f_102609_ = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
                model.f_102610_ = entity.m_6162_();
                model.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
                model.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, headYawDegrees, headPitchDegrees);
            } catch (Exception e) {}
        }
        // All 16 slots start as identity: no rotation, scale 1, no offset. Slots without a part
        // keep these values.
        float[] boneRotations = new float[64];
        float[] boneTranslations = new float[64];
        for (int i = 0; i < 16; i++) {
            boneRotations[i * 4 + 0] = 0.0f;
            boneRotations[i * 4 + 1] = 0.0f;
            boneRotations[i * 4 + 2] = 0.0f;
            boneRotations[i * 4 + 3] = 1.0f; // scale

            boneTranslations[i * 4 + 0] = 0.0f;
            boneTranslations[i * 4 + 1] = 0.0f;
            boneTranslations[i * 4 + 2] = 0.0f;
            boneTranslations[i * 4 + 3] = 0.0f;
        }
        // Each numbered part supplies three angles, its f_233553_ as scale when f_104207_ is set,
        // and the offset from its extraction-time value in units of 1/16. With static 2 and
        // current 5 the offset is 3/16 = 0.1875; the shader adds the static 2/16 back, for a total
        // of 5/16.
        for (ModelPart part : mesh.allParts) {
            Integer id = mesh.partToBoneId.get(part);
            if (id != null && id < 16) {
                boneRotations[id * 4 + 0] = part.f_104203_;
                boneRotations[id * 4 + 1] = part.f_104204_;
                boneRotations[id * 4 + 2] = part.f_104205_;
                boneRotations[id * 4 + 3] = part.f_104207_ ? part.f_233553_ : 0.0f; // visible false なら 0.0 にして不可視化

                boneTranslations[id * 4 + 0] = (part.f_104200_ - mesh.staticX[id]) / 16.0f;
                boneTranslations[id * 4 + 1] = (part.f_104201_ - mesh.staticY[id]) / 16.0f;
                boneTranslations[id * 4 + 2] = (part.f_104202_ - mesh.staticZ[id]) / 16.0f;
                boneTranslations[id * 4 + 3] = 0.0f;
            }
        }

        // The tint stays white. When f_20916_ or f_20919_ is positive, the overlay is red at alpha
        // 0.5, which the fragment shader mixes halfway into the lit colour.
        float r = 1.0f, g = 1.0f, b = 1.0f;
        float overlayR = 1.0f, overlayG = 0.0f, overlayB = 0.0f, overlayA = 0.0f;
        if (entity.f_20916_ > 0 || entity.f_20919_ > 0) {
            overlayA = 0.5f;
        }

        // The two LightTexture results become the shader's lightmap texel coordinates.
        float blockLight = net.minecraft.client.renderer.LightTexture.m_109883_(packedLight);
        float skyLight = net.minecraft.client.renderer.LightTexture.m_109894_(packedLight);

        // The caller's pose matrix is copied into a new stack, so the entity transforms can be
        // applied without moving poseStack; only that matrix is carried over.
        PoseStack tempStack = new PoseStack();
        tempStack.m_85850_().m_252922_().set(poseStack.m_85850_().m_252922_());

        applyEntityTransforms(tempStack, livingRenderer, entity, partialTick, bodyYaw, ageInTicks);
        Matrix4f modelView = new Matrix4f(tempStack.m_85850_().m_252922_());

        // The same instance object is added under every key below, so the overlay layers share its
        // pose, bones, light and overlay; the base key uses the caller's texture.
        BatchKey baseKey = new BatchKey(0, texture, registryName);
        QueuedInstance instance = new QueuedInstance(modelView, boneRotations, boneTranslations, r, g, b, 1.0F, overlayR, overlayG, overlayB, overlayA, blockLight, skyLight);
        BATCHES.computeIfAbsent(baseKey, k -> new ArrayList<>()).add(instance);

        // Villagers add up to three overlays, each drawn with the body mesh. The type overlay is
        // always added. The profession overlay is added unless the profession is f_35585_ or
        // m_6162_() holds. The level overlay also needs a profession other than f_35596_.
        if (entity instanceof net.minecraft.world.entity.npc.Villager villager) {
            net.minecraft.world.entity.npc.VillagerData data = villager.m_7141_();
            ResourceLocation typeKey = net.minecraft.core.registries.BuiltInRegistries.f_256934_.m_7981_(data.m_35560_());
            ResourceLocation typeTex = getVillagerResourceLocation("type", typeKey);
            BATCHES.computeIfAbsent(new BatchKey(1, typeTex, registryName), k -> new ArrayList<>()).add(instance);

            if (data.m_35571_() != net.minecraft.world.entity.npc.VillagerProfession.f_35585_ && !villager.m_6162_()) {
                ResourceLocation profKey = net.minecraft.core.registries.BuiltInRegistries.f_256735_.m_7981_(data.m_35571_());
                ResourceLocation profTex = getVillagerResourceLocation("profession", profKey);
                BATCHES.computeIfAbsent(new BatchKey(2, profTex, registryName), k -> new ArrayList<>()).add(instance);

                if (data.m_35571_() != net.minecraft.world.entity.npc.VillagerProfession.f_35596_) {
                    // The level is clamped to 1..5, so the LEVEL_LOCATIONS lookup always finds a
                    // key. This layer is skipped for the f_35596_ profession, as for the zombie
                    // villager below.
                    int level = Mth.m_14045_(data.m_35576_(), 1, 5);
                    // Level 3, for example, maps to "gold", so the level texture file is gold.png
                    // in the profession_level folder.
                    ResourceLocation levelKey = LEVEL_LOCATIONS.get(level);
                    if (levelKey != null) {
                        ResourceLocation levelTex = getVillagerResourceLocation("profession_level", levelKey);
                        BATCHES.computeIfAbsent(new BatchKey(3, levelTex, registryName), k -> new ArrayList<>()).add(instance);
                    }
                }
            }
        } else if (entity instanceof net.minecraft.world.entity.monster.ZombieVillager zombieVillager) {
            net.minecraft.world.entity.npc.VillagerData data = zombieVillager.m_7141_();
            ResourceLocation typeKey = net.minecraft.core.registries.BuiltInRegistries.f_256934_.m_7981_(data.m_35560_());
            ResourceLocation typeTex = getZombieVillagerResourceLocation("type", typeKey);
            BATCHES.computeIfAbsent(new BatchKey(1, typeTex, registryName), k -> new ArrayList<>()).add(instance);

            if (data.m_35571_() != net.minecraft.world.entity.npc.VillagerProfession.f_35585_ && !zombieVillager.m_6162_()) {
                ResourceLocation profKey = net.minecraft.core.registries.BuiltInRegistries.f_256735_.m_7981_(data.m_35571_());
                ResourceLocation profTex = getZombieVillagerResourceLocation("profession", profKey);
                BATCHES.computeIfAbsent(new BatchKey(2, profTex, registryName), k -> new ArrayList<>()).add(instance);

                int level = Mth.m_14045_(data.m_35576_(), 1, 5);
                ResourceLocation levelKey = LEVEL_LOCATIONS.get(level);
                if (levelKey != null && data.m_35571_() != net.minecraft.world.entity.npc.VillagerProfession.f_35596_) {
                    ResourceLocation levelTex = getZombieVillagerResourceLocation("profession_level", levelKey);
                    BATCHES.computeIfAbsent(new BatchKey(3, levelTex, registryName), k -> new ArrayList<>()).add(instance);
                }
            }
        } else if (entity instanceof net.minecraft.world.entity.monster.Slime && !(entity instanceof net.minecraft.world.entity.monster.MagmaCube)) {
            String outerRegistryName = registryName + "_outer";
            EntityMeshInfo outerMesh = getOrExtractSlimeOuterMesh(outerRegistryName, entity);
            if (outerMesh != null) {
                BATCHES.computeIfAbsent(new BatchKey(1, texture, outerRegistryName), k -> new ArrayList<>()).add(instance);
            }
        }

        // The other layers render now through bufferSource rather than into BATCHES. If one of
        // them fails, the error is logged and queueEntity still returns true, because the body is
        // already queued.
        if (livingRenderer != null) {
            try {
                List<?> layers = getLayersList(livingRenderer);
                if (layers != null && !layers.isEmpty()) {
                    // Layers are drawn against the caller's poseStack after the same
                    // applyEntityTransforms used for the instance matrix, so they line up with the
                    // MDI mesh. m_85836_ and m_85849_ bracket this change, even when a layer throws.
                    poseStack.m_85836_();
                    try {
                        applyEntityTransforms(poseStack, livingRenderer, entity, partialTick, bodyYaw, ageInTicks);
                    
                        for (Object layer : layers) {
                            // The two skipped layer types are the ones queued above as overlay
                            // batches, so drawing them here as well would show them twice.
                            if (layer instanceof RenderLayer) {
                                // MDI対応済みの特殊レイヤー（職業アイコン・粘液スキン）はMDIキューでスキップ
                                if (!((layer instanceof net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer) ||
                                      (layer instanceof net.minecraft.client.renderer.entity.layers.SlimeOuterLayer))) {
                                    @SuppressWarnings("unchecked")
                                    RenderLayer<LivingEntity, EntityModel<LivingEntity>> renderLayer = (RenderLayer<LivingEntity, EntityModel<LivingEntity>>) layer;
                                    renderLayer.m_6494_(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, headYawDegrees, headPitchDegrees);
                                }
                            }
                        }
                    } finally {
                        poseStack.m_85849_();
                    }
                }
            } catch (Exception e) {
                LOGGER.error("[GPU MDI] Failed to draw the render layers of " + registryName, e);
            }
        }

        return true;
    }

    /**
     * Drops queued instances without drawing them; meshes and GL objects stay.
     */
    public static void clearQueue() {
        BATCHES.clear();
    }

    /**
     * Registers the texture with RenderSystem for unit 0 and also binds the texture object's GL id
     * directly, since the MDI program's textureSampler reads whatever is bound on unit 0. When the
     * texture manager gives null, only the RenderSystem call happens.
     */
    private static void bindEntityTexture(ResourceLocation texture) {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.setShaderTexture(0, texture);
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(texture);
        if (tex != null) {
            com.mojang.blaze3d.platform.GlStateManager._bindTexture(tex.m_117963_());
        }
    }

    /**
     * Draws each queued batch in BATCHES order with one glMultiDrawElementsIndirect call, then
     * restores state and clears the queue. Batches with an empty list or a missing mesh are
     * skipped and not counted. projMatrix fills the projection uniform; the per-mesh hierarchy
     * goes into uniforms and the per-instance data into the storage buffer at binding 0.
     */
    public static void flush(PoseStack poseStack, Matrix4f projMatrix) {
        if (!initialized || BATCHES.isEmpty()) return;

        // The lightmap is prepared on unit 2, the unit initShaders gave lightMapSampler; the
        // matching call on f_91063_.m_109154_() after drawing is also made on unit 2.
        RenderSystem.activeTexture(GL13.GL_TEXTURE2);
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        // GL_LEQUAL lets overlay batches, which reuse the body's exact geometry, pass at equal
        // depth over it, and blending with RenderSystem's default function lets their transparent
        // texels show the body underneath.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        com.mojang.blaze3d.shaders.ProgramManager.m_85578_(mdiProgram);
        
        FloatBuffer projBuf = BufferUtils.createFloatBuffer(16);
        projMatrix.get(projBuf);
        GL20.glUniformMatrix4fv(locProjMatrix, false, projBuf);

        com.mojang.blaze3d.platform.GlStateManager._glBindVertexArray(vao);

        int frameTotal = 0;
        int batchTotal = 0;

        // BATCHESの各マップ要素を描画
        for (Map.Entry<BatchKey, List<QueuedInstance>> entry : BATCHES.entrySet()) {
            BatchKey key = entry.getKey();
            List<QueuedInstance> list = entry.getValue();
            if (list.isEmpty()) continue;

            EntityMeshInfo mesh = MESHES.get(key.registryName);
            if (mesh == null) continue;

            int totalInstances = list.size();
            bindEntityTexture(key.texture);

            // These uniforms depend only on the mesh, so they are set for each batch; batches that
            // share a mesh under different textures set the same values again.
            GL20.glUniform1iv(locParentIds, mesh.parentIds);
            FloatBuffer transBuf = BufferUtils.createFloatBuffer(16 * 3);
            transBuf.put(mesh.localTranslations);
            transBuf.flip();
            GL20.glUniform3fv(locLocalTranslations, transBuf);

            // SSBOバッファの構築
            ByteBuffer ssboData = BufferUtils.createByteBuffer(totalInstances * 156 * 4);
            ssboData.order(java.nio.ByteOrder.nativeOrder());
            FloatBuffer floatView = ssboData.asFloatBuffer();

            for (QueuedInstance q : list) {
                // JOML names elements by column and then row, so m00, m01 and onward write column
                // by column, the order a GLSL mat4 expects.
                floatView.put(q.modelView.m00());
                floatView.put(q.modelView.m01());
                floatView.put(q.modelView.m02());
                floatView.put(q.modelView.m03());
                floatView.put(q.modelView.m10());
                floatView.put(q.modelView.m11());
                floatView.put(q.modelView.m12());
                floatView.put(q.modelView.m13());
                floatView.put(q.modelView.m20());
                floatView.put(q.modelView.m21());
                floatView.put(q.modelView.m22());
                floatView.put(q.modelView.m23());
                floatView.put(q.modelView.m30());
                floatView.put(q.modelView.m31());
                floatView.put(q.modelView.m32());
                floatView.put(q.modelView.m33());

                for (int i = 0; i < 16; i++) {
                    floatView.put(q.boneRotations[i * 4 + 0]);
                    floatView.put(q.boneRotations[i * 4 + 1]);
                    floatView.put(q.boneRotations[i * 4 + 2]);
                    floatView.put(q.boneRotations[i * 4 + 3]);

                    floatView.put(q.boneTranslations[i * 4 + 0]);
                    floatView.put(q.boneTranslations[i * 4 + 1]);
                    floatView.put(q.boneTranslations[i * 4 + 2]);
                    floatView.put(q.boneTranslations[i * 4 + 3]);
                }

                floatView.put(q.r);
                floatView.put(q.g);
                floatView.put(q.b);
                floatView.put(q.a);

                floatView.put(q.overlayR);
                floatView.put(q.overlayG);
                floatView.put(q.overlayB);
                floatView.put(q.overlayA);

                floatView.put(q.blockLight);
                floatView.put(q.skyLight);
                // The two zeros pad lightCoords to a full vec4; the shader reads only x and y.
                floatView.put(0.0f);
                floatView.put(0.0f);
            }
            // Writes through the float view do not move the byte buffer's position, so the
            // position is set to the end before flip, making the whole written range the upload
            // size.
            ssboData.position(totalInstances * 156 * 4);
            ssboData.flip();

            // glBufferData allocates new storage for each batch; binding it to index 0 matches the
            // shader's binding = 0.
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, ssbo);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, ssboData, GL15.GL_DYNAMIC_DRAW);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, ssbo);

            // 間接描画コマンドの構築
            ByteBuffer indirectData = BufferUtils.createByteBuffer(5 * 4);
            indirectData.order(java.nio.ByteOrder.nativeOrder());
            IntBuffer intView = indirectData.asIntBuffer();
            intView.put(mesh.indexCount);
            intView.put(totalInstances);
            intView.put(mesh.firstIndex);
            intView.put(mesh.vertexOffset);
            intView.put(0);
            indirectData.position(20);
            indirectData.flip();

            GL15.glBindBuffer(GL43.GL_DRAW_INDIRECT_BUFFER, indirectBuffer);
            GL15.glBufferData(GL43.GL_DRAW_INDIRECT_BUFFER, indirectData, GL15.GL_DYNAMIC_DRAW);

            // MDI描画コール実行
            GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, 1, 0);
            frameTotal += totalInstances;
            batchTotal++;
        }
        lastFrameRenderedEntities = frameTotal;
        lastFrameBatches = batchTotal;

        RenderSystem.activeTexture(GL13.GL_TEXTURE2);
        Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        BufferUploader.m_166835_();
        VertexBuffer.m_85931_();
        // The indirect buffer, the storage buffer and the program are unbound, so later rendering
        // starts without the MDI bindings.
        GL15.glBindBuffer(GL43.GL_DRAW_INDIRECT_BUFFER, 0);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        com.mojang.blaze3d.shaders.ProgramManager.m_85578_(0);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        // The whole queue is emptied, including batches skipped for a missing mesh, so their
        // instances are not drawn.
        BATCHES.clear();
    }

    /**
     * Deletes each GL object that exists and resets its name to -1, then clears all cached meshes
     * and queued batches, so a later init and queueEntity rebuild everything. The GL context must
     * be current, as for every other GL call here.
     */
    public static void cleanup() {
        if (mdiProgram != -1) {
            GL20.glDeleteProgram(mdiProgram);
            mdiProgram = -1;
        }
        if (vao != -1) {
            GL30.glDeleteVertexArrays(vao);
            vao = -1;
        }
        if (sharedVbo != -1) {
            GL15.glDeleteBuffers(sharedVbo);
            sharedVbo = -1;
        }
        if (sharedEbo != -1) {
            GL15.glDeleteBuffers(sharedEbo);
            sharedEbo = -1;
        }
        if (indirectBuffer != -1) {
            GL15.glDeleteBuffers(indirectBuffer);
            indirectBuffer = -1;
        }
        if (ssbo != -1) {
            GL15.glDeleteBuffers(ssbo);
            ssbo = -1;
        }
        initialized = false;
        ALL_VERTICES.clear();
        ALL_INDICES.clear();
        MESHES.clear();
        BATCHES.clear();
    }

    /**
     * Reads the renderer's layer list under either of two field names; an empty list after a
     * failure means queueEntity draws no extra layers and slimes get no outer mesh.
     */
    private static List<?> getLayersList(LivingEntityRenderer<?, ?> renderer) {
        try {
            java.lang.reflect.Field layersField = LivingEntityRenderer.class.getDeclaredField("f_115291_");
            layersField.setAccessible(true);
            return (List<?>) layersField.get(renderer);
        } catch (Exception e) {
            try {
                java.lang.reflect.Field layersField = LivingEntityRenderer.class.getDeclaredField("layers");
                layersField.setAccessible(true);
                return (List<?>) layersField.get(renderer);
            } catch (Exception e2) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Calls the renderer's m_6930_ or getBob method by reflection; if both fail, it falls back to
     * f_19797_ plus partialTicks.
     */
    private static float getBob(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, float partialTicks) {
        try {
            java.lang.reflect.Method getBobMethod = LivingEntityRenderer.class.getDeclaredMethod("m_6930_", LivingEntity.class, float.class);
            getBobMethod.setAccessible(true);
            return (float) getBobMethod.invoke(renderer, entity, partialTicks);
        } catch (Exception e) {
            try {
                java.lang.reflect.Method getBobMethod = LivingEntityRenderer.class.getDeclaredMethod("getBob", LivingEntity.class, float.class);
                getBobMethod.setAccessible(true);
                return (float) getBobMethod.invoke(renderer, entity, partialTicks);
            } catch (Exception e2) {
                return entity.f_19797_ + partialTicks;
            }
        }
    }

    /**
     * Sets f_104207_ to true on every ModelPart field of the model and on all their descendants. A
     * hidden state left from an earlier posing of this model therefore does not carry into the
     * bone scales queueEntity reads.
     */
    private static void resetAllPartsVisible(EntityModel<?> model) {
        Class<?> clazz = model.getClass();
        while (clazz != null && clazz != Object.class) {
            for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
                if (ModelPart.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        ModelPart part = (ModelPart) field.get(model);
                        if (part != null) {
                            setPartVisibleRecursive(part, true);
                        }
                    } catch (Exception e) {}
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private static void setPartVisibleRecursive(ModelPart part, boolean visible) {
        part.f_104207_ = visible;
        for (ModelPart child : getChildren(part).values()) {
            setPartVisibleRecursive(child, visible);
        }
    }

    /**
     * Maps a clamped villager level from 1 to 5 to a texture file name. The single-argument
     * ResourceLocation constructor puts it in the minecraft namespace.
     */
    private static final Map<Integer, ResourceLocation> LEVEL_LOCATIONS = Map.of(
        1, new ResourceLocation("stone"),
        2, new ResourceLocation("iron"),
        3, new ResourceLocation("gold"),
        4, new ResourceLocation("emerald"),
        5, new ResourceLocation("diamond")
    );

    /**
     * The folder comes from category and the file name from key.m_135815_() plus ".png", and
     * key.m_135827_() is passed as the first constructor argument.
     */
    private static ResourceLocation getVillagerResourceLocation(String category, ResourceLocation key) {
        return new ResourceLocation(key.m_135827_(), "textures/entity/villager/" + category + "/" + key.m_135815_() + ".png");
    }

    private static ResourceLocation getZombieVillagerResourceLocation(String category, ResourceLocation key) {
        return new ResourceLocation(key.m_135827_(), "textures/entity/zombie_villager/" + category + "/" + key.m_135815_() + ".png");
    }

    /**
     * Searches the renderer's class, then its superclasses, for a three-parameter method named
     * scale or m_7546_, and invokes the first one that succeeds, so a subclass override runs in
     * place of the base method. An invocation error is swallowed and the search goes on; if none
     * succeeds, no scaling is applied.
     */
    private static void invokeRendererScale(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, PoseStack poseStack, float partialTick) {
        Class<?> clazz = renderer.getClass();
        while (clazz != null && clazz != Object.class) {
            for (java.lang.reflect.Method method : clazz.getDeclaredMethods()) {
                if ((method.getName().equals("scale") || method.getName().equals("m_7546_")) && method.getParameterCount() == 3) {
                    try {
                        method.setAccessible(true);
                        method.invoke(renderer, entity, poseStack, partialTick);
                        return;
                    } catch (Exception e) {}
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Applies the entity transforms to poseStack in a fixed order: sleeping offset, body rotations
     * from the renderer or the fallback, the (-1, -1, 1) flip, the renderer's scale, then a 1.501
     * downward shift. Each step multiplies on the right, so vertices meet them in reverse order:
     * the shift first and the rotations last.
     */
    public static void applyEntityTransforms(PoseStack poseStack, LivingEntityRenderer<?, ?> renderer, LivingEntity entity, float partialTick, float bodyYaw, float ageInTicks) {
        if (entity.m_217003_(net.minecraft.world.entity.Pose.SLEEPING)) {
            Direction direction = entity.m_21259_();
            if (direction != null) {
                // x and z move by minus the direction's m_122429_() and m_122431_() times
                // eyeHeight, which is the standing value less 0.1, so 1.62 becomes 1.52.
                float eyeHeight = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
                poseStack.m_252880_(-direction.m_122429_() * eyeHeight, 0.0F, -direction.m_122431_() * eyeHeight);
            }
        }

        boolean rotationsApplied = false;
        if (renderer != null) {
            // True only when a setupRotations or m_7523_ method was found and invoked without
            // error.
            rotationsApplied = invokeSetupRotations(renderer, entity, poseStack, ageInTicks, bodyYaw, partialTick);
        }

        if (!rotationsApplied) {
            applyFallbackRotations(entity, poseStack, ageInTicks, bodyYaw, partialTick);
        }

        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);

        // Without a working renderer scale, baby AgeableMobs get half scale; the branch with no
        // renderer does the same.
        if (renderer != null) {
            try {
                invokeRendererScale(renderer, entity, poseStack, partialTick);
            } catch (Exception e) {
                if (entity instanceof net.minecraft.world.entity.AgeableMob ageable && ageable.m_6162_()) {
                    poseStack.m_85841_(0.5F, 0.5F, 0.5F);
                }
            }
        } else if (entity instanceof net.minecraft.world.entity.AgeableMob ageable && ageable.m_6162_()) {
            poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        }

        // Multiplied in last, so model coordinates move by -1.501 on y before the scale, the flip
        // and the rotations act on them.
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
    }

    /**
     * Looks through the renderer's class chain for a five-parameter setupRotations or m_7523_ and
     * calls it with entity, poseStack, ageInTicks, bodyYaw and partialTick. It returns false when
     * none exists or every call throws, which makes applyEntityTransforms use the fallback.
     */
    private static boolean invokeSetupRotations(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, PoseStack poseStack, float ageInTicks, float bodyYaw, float partialTick) {
        Class<?> clazz = renderer.getClass();
        while (clazz != null && clazz != Object.class) {
            for (java.lang.reflect.Method method : clazz.getDeclaredMethods()) {
                if ((method.getName().equals("setupRotations") || method.getName().equals("m_7523_")) && method.getParameterCount() == 5) {
                    try {
                        method.setAccessible(true);
                        method.invoke(renderer, entity, poseStack, ageInTicks, bodyYaw, partialTick);
                        return true;
                    } catch (Exception e) {}
                }
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /**
     * Applies the body rotations itself when the renderer's method cannot be called. After the yaw
     * turn, only the first matching state applies: death, m_21209_(), sleeping, or m_194453_().
     */
    private static void applyFallbackRotations(LivingEntity entity, PoseStack poseStack, float ageInTicks, float bodyYaw, float partialTick) {
        if (entity.m_146890_()) {
            // When m_146890_() holds, bodyYaw shifts by cos(f_19797_ * 3.25) * π * 0.4 degrees, at
            // most about ±1.26.
            bodyYaw += (float) (Math.cos(entity.f_19797_ * 3.25D) * Math.PI * 0.4F);
        }

        if (!entity.m_217003_(net.minecraft.world.entity.Pose.SLEEPING)) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        }

        if (entity.f_20919_ > 0) {
            // With f_20919_ at 11 and partialTick 0, the value before m_14116_ is (11 - 1) / 20 *
            // 1.6 = 0.8. The result is capped at 1, which is a 90-degree turn about
            // Axis.f_252403_.
            float deathProgress = (entity.f_20919_ + partialTick - 1.0F) / 20.0F * 1.6F;
            deathProgress = Mth.m_14116_(deathProgress);
            if (deathProgress > 1.0F) deathProgress = 1.0F;
            poseStack.m_252781_(Axis.f_252403_.m_252977_(deathProgress * 90.0F));
        } else if (entity.m_21209_()) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F - entity.m_146909_()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partialTick) * -75.0F));
        } else if (entity.m_217003_(net.minecraft.world.entity.Pose.SLEEPING)) {
            Direction direction = entity.m_21259_();
            // Without a direction, the body yaw is used instead.
            float rotation = direction != null ? sleepDirectionToRotation(direction) : bodyYaw;
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(270.0F));
        } else if (LivingEntityRenderer.m_194453_(entity)) {
            // The model is raised by m_20206_() plus 0.1 and turned 180 degrees about
            // Axis.f_252403_.
            poseStack.m_252880_(0.0F, entity.m_20206_() + 0.1F, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        }
    }

    /**
     * Maps the sleeping direction to a yaw in degrees; UP and DOWN fall to the default of 0.
     */
    private static float sleepDirectionToRotation(Direction direction) {
        switch (direction) {
            case SOUTH:
                return 90.0F;
            case WEST:
                return 0.0F;
            case NORTH:
                return 270.0F;
            case EAST:
                return 180.0F;
            default:
                return 0.0F;
        }
    }
}
