/*
 * Batches living-entity models for instanced GPU drawing. The first time an entity type is seen,
 * its model parts are found by reflection, flattened into shared vertex and index lists and
 * uploaded into one VBO/EBO, with up to 16 parts each given a bone id. Each queueEntity call
 * computes per-part matrices for the entity's current pose into pooled arrays and files a
 * QueuedInstance under its texture and type key. flush writes each batch into a shader storage
 * buffer laid out like the shader's std430 struct and issues one indirect draw per batch, then
 * resets the queue and pool. All state is static: init must succeed before queueing, and queued
 * data stays valid only until flush, clearQueue or cleanup reset the pool index.
 */
package com.cymevel.gl;

import com.cymevel.Config;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;

/**
 * 多バッチ・スキニングアニメーション対応のMDIマネージャー
 * - 描画するEntityの種類ごとの頂点データを一つの大きなVBOに連結
 * - テクスチャとEntity種類の組ごとにバッチを分けて描画
 * - SSBOで各インスタンスの姿勢（Model/Bone Matrix）データをGPUにアップロード
 */
public class EntityMdiManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set only after both shaders compile and the program links; queueEntity and flush do nothing
     * while it is false.
     */
    private static boolean initialized = false;

    // OpenGL ID
    private static int mdiProgram = -1;
    /**
     * The GL handles use -1 as "not created"; rebuildBuffers creates all five buffer objects
     * together when vao is -1, and cleanup puts each back to -1.
     */
    private static int vao         = -1;
    private static int sharedVbo   = -1; // 全エンティティの頂点を1つのVBOに統合
    private static int sharedEbo   = -1; // 全エンティティのインデックスを統合
    private static int indirectBuffer = -1;
    private static int ssbo           = -1;

    /**
     * Looked up once after linking and uploaded per flush; -1 if the uniform is absent, which GL
     * ignores on upload.
     */
    private static int locProjMatrix  = -1;

    // ===== 頂点データ構造体定義 =====
    public static class SkinnedVertex {
        /**
         * Positions are in model units already divided by 16, matching the /16 translation applied
         * to part pivots in computeMatrices.
         */
        public final float x, y, z;
        public final float u, v;
        public final float nx, ny, nz;
        /**
         * Stored in the VBO as a float (attribute 3) and truncated back with int() in the vertex
         * shader to index boneMatrices[0..15].
         */
        public final int   boneId;

        public SkinnedVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int boneId) {
            this.x = x; this.y = y; this.z = z;
            this.u = u; this.v = v;
            this.nx = nx; this.ny = ny; this.nz = nz;
            this.boneId = boneId;
        }
    }

    // ===== 各MobEntityの抽出済みなメッシュ情報 =====
    public static class EntityMeshInfo {
        public final int firstIndex;     // 共通EBOにおけるこのMobのインデックス開始位置
        public final int indexCount;     // このMobのインデックス数
        public final int vertexOffset;   // 共通VBOにおけるこのMobの頂点開始位置
        public final List<ModelPart> allParts;
        public final Map<ModelPart, Integer> partToBoneId;
        public final List<ModelPart>         roots;

        public EntityMeshInfo(int firstIndex, int indexCount, int vertexOffset, List<ModelPart> allParts,
                              Map<ModelPart, Integer> partToBoneId, List<ModelPart> roots) {
            this.firstIndex   = firstIndex;
            this.indexCount   = indexCount;
            this.vertexOffset = vertexOffset;
            this.allParts     = allParts;
            this.partToBoneId = partToBoneId;
            this.roots        = roots;
        }
    }

    // 全エンティティ共通の巨大な頂点・インデックスリスト定義（起動後に動的構築）
    private static final List<SkinnedVertex> ALL_VERTICES = new ArrayList<>();
    /**
     * Indices are relative to each mesh's first vertex; the draw adds EntityMeshInfo.vertexOffset
     * as baseVertex to reach the right vertex in the shared VBO.
     */
    private static final List<Integer>        ALL_INDICES  = new ArrayList<>();
    /**
     * Keyed by the entity type's registry name; a type whose extraction failed has no entry, so
     * extraction is retried on every later queueEntity call for it.
     */
    private static final Map<String, EntityMeshInfo> MESHES = new HashMap<>();

    // ===== バッチ分類構造体 =====
    /** MobEntityの種類 + 装着テクスチャ単位でのキー */
    public static class BatchKey {
        /**
         * Equality and hashing use both fields, so the same entity type drawn with two textures
         * gives two batches and two draws.
         */
        public final ResourceLocation texture;
        public final String         registryName;

        public BatchKey(ResourceLocation texture, String registryName) {
            this.texture      = texture;
            this.registryName = registryName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BatchKey batchKey = (BatchKey) o;
            return texture.equals(batchKey.texture) && registryName.equals(batchKey.registryName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(texture, registryName);
        }
    }

    /**
     * Filled by queueEntity and emptied by flush or clearQueue; iteration order is that of
     * HashMap, so batch draw order is not fixed.
     */
    private static final Map<BatchKey, List<QueuedInstance>> BATCHES = new HashMap<>();

    /**
     * One entry per queued entity; its fields map one-to-one onto the shader's EntityInstance
     * struct in the order flush writes them.
     */
    private static class QueuedInstance {
        final Matrix4f modelView;
        final Matrix4f[] boneMatrices;
        final float r, g, b, a;
        final float overlayR, overlayG, overlayB, overlayA;
        final float blockLight, skyLight;

        QueuedInstance(Matrix4f modelView, Matrix4f[] boneMatrices, float r, float g, float b, float a,
                       float overlayR, float overlayG, float overlayB, float overlayA, float blockLight, float skyLight) {
            // Copies modelView and the first 16 given bone matrices into a fresh pooled array, so
            // the passed array can be reused; the argument must hold at least 16 matrices.
            this.modelView   = new Matrix4f(modelView);
            // GCアロケーションを防ぐため、事前確保プールからコピーを取得
            this.boneMatrices = getMatricesFromPool();
            for (int i = 0; i < 16; i++) {
                this.boneMatrices[i].set(boneMatrices[i]);
            }
            this.r           = r;
            this.g           = g;
            this.b           = b;
            this.a           = a;
            this.overlayR    = overlayR;
            this.overlayG    = overlayG;
            this.overlayB    = overlayB;
            this.overlayA    = overlayA;
            this.blockLight  = blockLight;
            this.skyLight    = skyLight;
        }
    }

    // ===== GC 負荷軽減のための可変行列バッファプール =====
    private static final List<Matrix4f[]> MATRIX_POOL = new ArrayList<>();
    /**
     * Next unused pool slot; arrays before it belong to queued instances and are overwritten once
     * it is reset to 0, so a queue must be drawn or cleared before reset.
     */
    private static int poolIndex = 0;

    /**
     * Scratch storage for one entity's pose pass: each part visited by computeMatrices takes one
     * local and one accumulated slot, so at most 64 parts get matrices per entity.
     */
    private static final Matrix4f[] LOCAL_MATRICES = new Matrix4f[64];
    private static final Matrix4f[] ACCUMULATED_MATRICES = new Matrix4f[64];
    private static int tempMatrixIndex = 0;
    /**
     * Only ever read as the root parent, since computeMatrices writes products into
     * ACCUMULATED_MATRICES, never into the parent.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    static {
        // Allocated once so the per-frame pose pass creates no Matrix4f objects.
        for (int i = 0; i < 64; i++) {
            LOCAL_MATRICES[i] = new Matrix4f();
            ACCUMULATED_MATRICES[i] = new Matrix4f();
        }
    }

    /**
     * Reads the private children map by reflection; on any failure it logs and returns an empty
     * map, so that part is treated as a leaf both when finding roots and when walking the pose
     * tree.
     */
    private static Map<String, ModelPart> getChildren(ModelPart part) {
        try {
            java.lang.reflect.Field f = ModelPart.class.getDeclaredField("children");
            f.setAccessible(true);
            return (Map<String, ModelPart>) f.get(part);
        } catch (Exception e) {
            LOGGER.error("Failed to get ModelPart children via reflection", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Grows the pool lazily by one 16-matrix array per missing slot, then hands out the slot at
     * poolIndex; with poolIndex 3 and a pool of size 3, one array is added and returned as slot 3.
     */
    private static Matrix4f[] getMatricesFromPool() {
        while (MATRIX_POOL.size() <= poolIndex) {
            Matrix4f[] arr = new Matrix4f[16];
            for (int i = 0; i < 16; i++) {
                arr[i] = new Matrix4f();
            }
            MATRIX_POOL.add(arr);
        }
        return MATRIX_POOL.get(poolIndex++);
    }

    /** MDI描画機能が初期化済みか否かを判定 */
    public static boolean isInitialized() {
        // True only after a successful init and until cleanup.
        return initialized;
    }

    /** 遅延初期化。自己完結型GLシェーダーのコンパイルとリンクを行う */
    public static void init() {
        // Returns early when OpenGL 4.3 is unsupported without setting initialized, so a later
        // init call checks support again.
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
            // cleanup deletes a partly built program and resets every handle, leaving the manager
            // uninitialized.
            cleanup();
        }
    }

    private static void initShaders() {
        // Each vertex is moved first by its bone matrix, then by the instance's model-view, then
        // by the projection; instances are picked by gl_InstanceID, which runs 0..instanceCount-1
        // within one draw because baseInstance is 0.
        String vertSource = "#version 430 core\n" +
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
                "struct EntityInstance {\n" +
                "    mat4 modelViewMatrix;\n" +
                "    mat4 boneMatrices[16];\n" +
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
                "\n" +
                "void main() {\n" +
                "    EntityInstance inst = instances[gl_InstanceID];\n" +
                "    int boneId = int(inBoneId);\n" +
                "    mat4 boneMat = inst.boneMatrices[boneId];\n" +
                "    \n" +
                "    vec4 localPos = boneMat * vec4(inPosition, 1.0);\n" +
                "    vec4 viewPos = inst.modelViewMatrix * localPos;\n" +
                "    gl_Position = projMatrix * viewPos;\n" +
                "    \n" +
                "    fragTexCoord = inTexCoord;\n" +
                "    \n" +
                "    // 法線の歪み防止のため回転のみ抽出して乗算\n" +
                "    mat3 normalMat = mat3(inst.modelViewMatrix) * mat3(boneMat);\n" +
                "    fragNormal = normalMat * inNormal;\n" +
                "    \n" +
                "    fragColor = inst.color;\n" +
                "    fragOverlay = inst.overlayColor;\n" +
                "    fragLight = inst.lightCoords.xy;\n" +
                "}\n";

        // Light levels arrive in 0..15; with both at 15, ambient is max(0.15, 0.9, 0.6) = 0.9, and
        // the directional term adds up to 0.4, so brightness can reach 1.3 before the overlay mix.
        String fragSource = "#version 430 core\n" +
                "layout(location = 0) in vec2 fragTexCoord;\n" +
                "layout(location = 1) in vec3 fragNormal;\n" +
                "layout(location = 2) in vec4 fragColor;\n" +
                "layout(location = 3) in vec4 fragOverlay;\n" +
                "layout(location = 4) in vec2 fragLight;\n" +
                "\n" +
                "layout(location = 0) out vec4 outColor;\n" +
                "\n" +
                "uniform sampler2D textureSampler;\n" +
                "\n" +
                "void main() {\n" +
                "    vec3 normal = normalize(fragNormal);\n" +
                "    vec3 lightDir = normalize(vec3(0.3, 1.0, 0.5));\n" +
                "    float diff = max(dot(normal, lightDir), 0.0) * 0.4;\n" +
                "    \n" +
                "    float blockFactor = fragLight.x / 15.0;\n" +
                "    float skyFactor = fragLight.y / 15.0;\n" +
                "    float ambient = max(0.15, max(blockFactor * 0.9, skyFactor * 0.6));\n" +
                "    \n" +
                "    vec4 texColor = texture(textureSampler, fragTexCoord);\n" +
                "    vec4 finalColor = texColor * fragColor * (ambient + diff);\n" +
                "    \n" +
                "    // ダメージオーバーレイの赤フラッシュ合成\n" +
                "    if (fragOverlay.a > 0.0) {\n" +
                "        finalColor.rgb = mix(finalColor.rgb, fragOverlay.rgb, fragOverlay.a);\n" +
                "    }\n" +
                "    \n" +
                "    outColor = vec4(finalColor.rgb, texColor.a * fragColor.a);\n" +
                "}\n";

        // Compile failures delete the shaders made so far and throw, so init's catch can log the
        // shader log and run cleanup.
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

        // The linked program keeps its compiled code, so the shader objects are no longer needed
        // after linking.
        GL20.glDeleteShader(vertShader);
        GL20.glDeleteShader(fragShader);

        // Uniform場所を取得
        locProjMatrix  = GL20.glGetUniformLocation(mdiProgram, "projMatrix");

        // glUniform1i affects the bound program, so mdiProgram is bound briefly to point
        // textureSampler at texture unit 0, the unit bindEntityTexture fills.
        GL20.glUseProgram(mdiProgram);
        int locTexSampler = GL20.glGetUniformLocation(mdiProgram, "textureSampler");
        if (locTexSampler != -1) {
            GL20.glUniform1i(locTexSampler, 0);
        }
        GL20.glUseProgram(0);
    }

    /** 指定MobEntityのモデルを解析し共通VBO/EBOに統合登録 */
    private static EntityMeshInfo getOrExtractMesh(String registryName, LivingEntity entity) {
        // A cached mesh is returned without touching GL; only a first sighting extracts the model
        // and re-uploads the shared buffers.
        EntityMeshInfo info = MESHES.get(registryName);
        if (info != null) return info;

        try {
            // まだ構築されていない場合は即座抽出・頂点追加を実行
            EntityRenderer<? super LivingEntity> renderer =
                Minecraft.m_91087_().m_91290_().m_114382_(entity);
            // Only LivingEntityRenderer models are handled; any other renderer gives null, and
            // queueEntity then returns false.
            if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) return null;

            EntityModel<?> model = livingRenderer.m_7200_();
            List<ModelPart> allParts = new ArrayList<>();
            extractModelParts(model, allParts);
            if (allParts.isEmpty()) return null;

            // Bone ids follow the order extractModelParts found the parts; only the first 16 get
            // one, matching the shader's boneMatrices[16].
            Map<ModelPart, Integer> partToBoneId = new HashMap<>();
            int boneCount = 0;
            for (ModelPart part : allParts) {
                if (boneCount < 16) {
                    partToBoneId.put(part, boneCount++);
                }
            }

            // A root is any extracted part that is not a child of another extracted part; poses
            // are computed by walking down from these.
            Set<ModelPart> allChildren = new HashSet<>();
            for (ModelPart part : allParts) {
                allChildren.addAll(getChildren(part).values());
            }
            List<ModelPart> roots = new ArrayList<>();
            for (ModelPart part : allParts) {
                if (!allChildren.contains(part)) roots.add(part);
            }

            // Both offsets are taken before appending, so they mark where this mesh starts in the
            // shared lists.
            int vertexOffset = ALL_VERTICES.size();
            int firstIndex   = ALL_INDICES.size();

            // Counts this mesh's vertices so indices stay relative to vertexOffset.
            int localVertexCounter = 0;
            for (ModelPart part : allParts) {
                // Parts past the first 16 have no bone id and are left out of the mesh.
                Integer boneId = partToBoneId.get(part);
                if (boneId == null) continue;
                List<SkinnedVertex> partVertices = extractPartVertices(part, boneId);

                // 四角形フェイスから三角形インデックスを抽出
                for (int i = 0; i < partVertices.size() && i + 3 < partVertices.size(); i += 4) {
                    ALL_VERTICES.add(partVertices.get(i));
                    ALL_VERTICES.add(partVertices.get(i + 1));
                    ALL_VERTICES.add(partVertices.get(i + 2));
                    ALL_VERTICES.add(partVertices.get(i + 3));

                    // Each run of four vertices is one quad split into triangles (0,1,2) and
                    // (0,2,3); a cube of six quads gives 24 vertices and 36 indices.
                    int base = localVertexCounter + i;
                    ALL_INDICES.add(base + 0);
                    ALL_INDICES.add(base + 1);
                    ALL_INDICES.add(base + 2);

                    ALL_INDICES.add(base + 0);
                    ALL_INDICES.add(base + 2);
                    ALL_INDICES.add(base + 3);
                }
                // Advances by every vertex the part returned, matching where the next part's
                // vertices begin.
                localVertexCounter += partVertices.size();
            }

            // Example: two parts of one cube each give 72 indices, all relative to this mesh's own
            // first vertex.
            int indexCount = ALL_INDICES.size() - firstIndex;
            info = new EntityMeshInfo(firstIndex, indexCount, vertexOffset, allParts, partToBoneId, roots);
            MESHES.put(registryName, info);

            // VBO/EBOを更新
            rebuildBuffers();
            // rebuildBuffers above re-uploads every mesh's vertices and indices, not just this
            // one, so cost grows with the number of types seen.
            LOGGER.info("[GPU MDI] Successfully extracted " + registryName + " (" + indexCount + " indices)");
            return info;
        } catch (Exception e) {
            LOGGER.error("Failed to extract model mesh for " + registryName, e);
            return null;
        }
    }

    // ===== レフレクションヘルパー群 =====
    private static void extractModelParts(Object model, List<ModelPart> outParts) {
        // Walks the model's class and its superclasses, taking every non-null ModelPart field and
        // then its descendants depth-first; the list check keeps a part reachable two ways from
        // being added twice.
        Class<?> clazz = model.getClass();
        while (clazz != null && clazz != Object.class) {
            for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
                if (ModelPart.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        ModelPart part = (ModelPart) field.get(model);
                        if (part != null && !outParts.contains(part)) {
                            outParts.add(part);
                            addChildrenParts(part, outParts);
                        }
                    } catch (Exception ignored) {}
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Recurses through the children map, adding each unseen child before its own children, which
     * fixes the order bone ids are assigned in.
     */
    private static void addChildrenParts(ModelPart part, List<ModelPart> outParts) {
        for (ModelPart child : getChildren(part).values()) {
            if (child != null && !outParts.contains(child)) {
                outParts.add(child);
                addChildrenParts(child, outParts);
            }
        }
    }

    /**
     * Reads cubes, their polygons and each polygon's vertices and normal by reflection; every
     * vertex of a polygon gets that polygon's normal and the part's bone id.
     */
    private static List<SkinnedVertex> extractPartVertices(ModelPart part, int boneId) {
        List<SkinnedVertex> out = new ArrayList<>();
        try {
            java.lang.reflect.Field cubesField = ModelPart.class.getDeclaredField("cubes");
            cubesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Object> cubes = (List<Object>) cubesField.get(part);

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

                        out.add(new SkinnedVertex(pos.x() / 16.0f, pos.y() / 16.0f, pos.z() / 16.0f,
                                u, v, normal.x(), normal.y(), normal.z(), boneId));
                    }
                }
            }
        } catch (Exception e) {
            // On any reflection error the vertices gathered so far are still returned.
            LOGGER.error("Failed to extract vertices from ModelPart via reflection", e);
        }
        return out;
    }

    /** 抽出したインデックス・頂点リスト全体をVBO/EBOへ一括転送 */
    private static void rebuildBuffers() {
        // The five GL objects are made together on the first upload and reused afterwards; cleanup
        // deletes them and resets vao so they are remade.
        if (vao == -1) {
            vao       = GL30.glGenVertexArrays();
            sharedVbo = GL15.glGenBuffers();
            sharedEbo = GL15.glGenBuffers();
            indirectBuffer = GL15.glGenBuffers();
            ssbo      = GL15.glGenBuffers();
        }

        // The VAO must be bound before the element buffer, because the element buffer binding is
        // stored in the VAO that flush later binds.
        GL30.glBindVertexArray(vao);

        // 共有VBO
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, sharedVbo);
        // Nine floats per vertex: position 3, UV 2, normal 3, bone id 1, which gives the 36-byte
        // stride below.
        FloatBuffer vBuf = BufferUtils.createFloatBuffer(ALL_VERTICES.size() * 9);
        for (SkinnedVertex v : ALL_VERTICES) {
            vBuf.put(v.x).put(v.y).put(v.z);
            vBuf.put(v.u).put(v.v);
            vBuf.put(v.nx).put(v.ny).put(v.nz);
            vBuf.put(v.boneId);
        }
        vBuf.flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vBuf, GL15.GL_STATIC_DRAW);

        // 共有EBO
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, sharedEbo);
        IntBuffer iBuf = BufferUtils.createIntBuffer(ALL_INDICES.size());
        for (int index : ALL_INDICES) {
            iBuf.put(index);
        }
        iBuf.flip();
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, iBuf, GL15.GL_STATIC_DRAW);

        // 頂点アトリビュート属性の再定義
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20L);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, 36, 32L);
        GL20.glEnableVertexAttribArray(3);

        GL30.glBindVertexArray(0);
    }

    /** MDI描画キューにインスタンスを登録 */
    public static boolean queueEntity(LivingEntity entity, PoseStack poseStack, int packedLight, ResourceLocation texture) {
        // Returns false when disabled or when no mesh can be built, and true once the instance is
        // queued.
        if (!initialized || !Config.entityMDI) return false;

        // Entityの登録名を取得
        String registryName = EntityType.m_20613_(entity.m_6095_()).toString();

        // May extract and upload a new mesh, so this must run on the thread that owns the GL
        // context.
        EntityMeshInfo mesh = getOrExtractMesh(registryName, entity);
        if (mesh == null) return false;

        // ボーンマトリックスの計算（プール再利用）
        Matrix4f[] boneMatrices = getMatricesFromPool();
        // 一時行列の使用位置をリセット
        tempMatrixIndex = 0;
        // Every bone starts as identity, so a bone whose part is not reached keeps its vertices in
        // model space.
        for (int i = 0; i < 16; i++) {
            boneMatrices[i].identity();
        }

        // The shared IDENTITY is only read as a parent; mul writes into the ACCUMULATED_MATRICES
        // slot instead.
        for (ModelPart root : mesh.roots) {
            // Each root tree is walked in turn; the 64 scratch slots are shared across all of them
            // because tempMatrixIndex was reset only once per entity.
            computeMatrices(root, IDENTITY, mesh.partToBoneId, boneMatrices);
        }

        // Tint is always white and opaque; only the overlay alpha changes below.
        float r = 1.0f, g = 1.0f, b = 1.0f;
        float overlayR = 1.0f, overlayG = 0.0f, overlayB = 0.0f, overlayA = 0.0f;
        // When either f_20916_ or f_20919_ is positive the overlay mixes half red into the lit
        // color in the fragment shader.
        if (entity.f_20916_ > 0 || entity.f_20919_ > 0) {
            overlayA = 0.5f; // VanillaのRed Flicker挙動を近似
        }
        // Each 16-bit half is divided by 16; a packed value of 240 in each half gives 15.0, which
        // the fragment shader divides by 15 to reach a factor of 1.0.
        float blockLight = (packedLight & 0xFFFF) / 16.0f;
        float skyLight = ((packedLight >> 16) & 0xFFFF) / 16.0f;

        // Copied so the scale and translate below do not change the caller's PoseStack.
        Matrix4f modelView = new Matrix4f(poseStack.m_85850_().m_252922_());
        // Flips X and Y of the extracted model space; the later translate then runs in that
        // flipped space.
        modelView.scale(-1.0f, -1.0f, 1.0f);
        // When the entity is an AgeableMob and m_6162_() returns true, the model is halved before
        // the offset, so the offset is halved too.
        if (entity instanceof AgeableMob ageable && ageable.m_6162_()) {
            modelView.scale(0.5f, 0.5f, 0.5f);
        }
        modelView.translate(0.0f, -1.501f, 0.0f);

        BatchKey key = new BatchKey(texture, registryName);
        // Instances sharing texture and entity type go into one list and are drawn with one
        // indirect command.
        List<QueuedInstance> list = BATCHES.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(new QueuedInstance(modelView, boneMatrices, r, g, b, 1.0f, overlayR, overlayG, overlayB, overlayA, blockLight, skyLight));
        return true;
    }

    /**
     * Builds local = T(pivot/16) * Rz * Ry * Rx * S for the part and stores parent * local; parts
     * with a bone id copy it into outMatrices, and children are walked with this result as their
     * parent.
     */
    private static void computeMatrices(ModelPart part, Matrix4f parentMatrix, Map<ModelPart, Integer> partToBoneId, Matrix4f[] outMatrices) {
        // Once 64 parts have been visited, this part and its whole subtree are skipped, leaving
        // their bones at identity.
        if (tempMatrixIndex >= 64) return; // 一時行列の上限

        Matrix4f local = LOCAL_MATRICES[tempMatrixIndex];
        local.identity();
        local.translate(part.f_104200_ / 16.0f, part.f_104201_ / 16.0f, part.f_104202_ / 16.0f);
        if (part.f_104205_ != 0.0f) local.rotateZ(part.f_104205_);
        if (part.f_104204_ != 0.0f) local.rotateY(part.f_104204_);
        if (part.f_104203_ != 0.0f) local.rotateX(part.f_104203_);
        
        // 非表示パーツはスケール0で潰す
        float scaleX = part.f_233553_;
        float scaleY = part.f_233554_;
        float scaleZ = part.f_233555_;
        if (!part.f_104207_) {
            scaleX = 0.0f;
            scaleY = 0.0f;
            scaleZ = 0.0f;
        }
        
        if (scaleX != 1.0f || scaleY != 1.0f || scaleZ != 1.0f) {
            local.scale(scaleX, scaleY, scaleZ);
        }

        // The slot is never reused within one entity, so the parent matrix passed to children
        // stays valid while they recurse.
        Matrix4f finalMat = ACCUMULATED_MATRICES[tempMatrixIndex++];
        parentMatrix.mul(local, finalMat);

        Integer boneId = partToBoneId.get(part);
        // Parts with no bone id still get a matrix so their children inherit their transform.
        if (boneId != null && boneId < 16) {
            outMatrices[boneId].set(finalMat);
        }

        for (ModelPart child : getChildren(part).values()) {
            computeMatrices(child, finalMat, partToBoneId, outMatrices);
        }
    }

    /**
     * Drops queued instances without drawing; resetting poolIndex lets the next frame overwrite
     * their bone arrays.
     */
    public static void clearQueue() {
        BATCHES.clear();
        poolIndex = 0; // 行列プールを先頭から再利用
    }

    // ===== 描画処理フェーズ本体 =====

    private static void bindEntityTexture(ResourceLocation texture) {
        // 1. RenderSystem側へのテクスチャ登録
        RenderSystem.setShaderTexture(0, texture);

        // 2. OpenGLのテクスチャを直接バインド
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(texture);
        // If the texture manager returns null, only the RenderSystem registration above happens.
        if (tex != null) {
            GlStateManager._bindTexture(tex.m_117963_());
        }
    }

    /**
     * キューに蓄積された全インスタンスを、バッチ（テクスチャ + Entity種類）ごとに
     * SSBOへ転送し、1バッチにつき1回の間接描画で描画する。
     */
    public static void flush(PoseStack poseStack, Matrix4f projMatrix) {
        // Returns with nothing drawn or cleared when uninitialized; an empty queue skips all GL
        // state changes.
        if (!initialized || BATCHES.isEmpty()) return;

        // The depth and blend state is set directly rather than restored afterwards, so it stays
        // in effect after flush returns.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        GL20.glUseProgram(mdiProgram);
        // JOML writes the matrix column-major into the buffer, which is why transpose is false.
        FloatBuffer projBuf = BufferUtils.createFloatBuffer(16);
        projMatrix.get(projBuf);
        GL20.glUniformMatrix4fv(locProjMatrix, false, projBuf);

        GL30.glBindVertexArray(vao);

        // Each batch replaces the contents of the single SSBO and indirect buffer before its own
        // draw, so batches are drawn one after another from shared buffers.
        for (Map.Entry<BatchKey, List<QueuedInstance>> entry : BATCHES.entrySet()) {
            BatchKey key = entry.getKey();
            List<QueuedInstance> list = entry.getValue();
            if (list.isEmpty()) continue;

            // A batch whose mesh was removed, for example by cleanup between queue and flush, is
            // skipped.
            EntityMeshInfo mesh = MESHES.get(key.registryName);
            if (mesh == null) continue;

            int totalInstances = list.size();

            // 1. バッチごとのテクスチャバインド
            bindEntityTexture(key.texture);

            // 2. SSBO用のバッチデータをByteBufferに直接構築
            // 以下サイズ: Matrix4f(64) + 16*Matrix4f(1024) + Vec4(16)*3 = 1136バイト
            ByteBuffer ssboData = BufferUtils.createByteBuffer(totalInstances * 1136);
            // Native order is needed because the GPU reads the raw bytes as floats.
            ssboData.order(ByteOrder.nativeOrder());
            FloatBuffer floatView = ssboData.asFloatBuffer();

            // Writing through floatView leaves ssboData's own position at 0, which is why that
            // position is set by hand after the loop.
            for (QueuedInstance q : list) {
                // 1. ModelViewMatrix (4x4 float = 16 floats)
                floatView.put(q.modelView.m00()).put(q.modelView.m01()).put(q.modelView.m02()).put(q.modelView.m03());
                // m01 is column 0 row 1 in JOML, so each put row writes one column, giving the
                // column-major layout GLSL expects for mat4.
                floatView.put(q.modelView.m10()).put(q.modelView.m11()).put(q.modelView.m12()).put(q.modelView.m13());
                floatView.put(q.modelView.m20()).put(q.modelView.m21()).put(q.modelView.m22()).put(q.modelView.m23());
                floatView.put(q.modelView.m30()).put(q.modelView.m31()).put(q.modelView.m32()).put(q.modelView.m33());

                // 2. BoneMatrices[16] (各Matrix4f 16 floats × 16 = 256 floats)
                for (int i = 0; i < 16; i++) {
                    Matrix4f bone = q.boneMatrices[i];
                    floatView.put(bone.m00()).put(bone.m01()).put(bone.m02()).put(bone.m03());
                    floatView.put(bone.m10()).put(bone.m11()).put(bone.m12()).put(bone.m13());
                    floatView.put(bone.m20()).put(bone.m21()).put(bone.m22()).put(bone.m23());
                    floatView.put(bone.m30()).put(bone.m31()).put(bone.m32()).put(bone.m33());
                }

                // 3. Color, Overlay, Light Coords (vec4 = 4 floats × 3 = 12 floats)
                floatView.put(q.r).put(q.g).put(q.b).put(q.a);
                floatView.put(q.overlayR).put(q.overlayG).put(q.overlayB).put(q.overlayA);
                floatView.put(q.blockLight).put(q.skyLight).put(0.0f).put(0.0f);
            }
            // Moves to the end of the written bytes so flip sets the limit to the full 1136 bytes
            // per instance.
            ssboData.position(totalInstances * 1136);
            ssboData.flip();

            // glBufferData reallocates the SSBO to this batch's size; binding point 0 matches
            // binding = 0 in the vertex shader.
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, ssbo);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, ssboData, GL15.GL_DYNAMIC_DRAW);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, ssbo);

            // 3. DrawElementsIndirectCommand の構築
            ByteBuffer indirectData = BufferUtils.createByteBuffer(20);
            // Five ints in native order: index count, instance count, first index, base vertex and
            // base instance, the layout glMultiDrawElementsIndirect reads.
            indirectData.order(ByteOrder.nativeOrder());
            IntBuffer intView = indirectData.asIntBuffer();
            // Example: a mesh of 72 indices starting at index 360 and vertex 96, drawn for 3
            // instances, writes 72, 3, 360, 96, 0.
            intView.put(mesh.indexCount)  // count
                   .put(totalInstances)  // instanceCount
                   .put(mesh.firstIndex)   // firstIndex
                   .put(mesh.vertexOffset) // baseVertex
                   .put(0);                // baseInstance
            // The int view does not move the byte buffer's position, so it is set to 20 before
            // flip.
            indirectData.position(20);
            indirectData.flip();

            // The draw below reads its command from offset 0 of the buffer bound here, with one
            // command and stride 0 meaning tightly packed.
            GL15.glBindBuffer(GL43.GL_DRAW_INDIRECT_BUFFER, indirectBuffer);
            GL15.glBufferData(GL43.GL_DRAW_INDIRECT_BUFFER, indirectData, GL15.GL_DYNAMIC_DRAW);

            // 4. Multi-Draw (Instanced) 即時実行
            GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, 1, 0);
        }

        // Unbinding leaves no VAO, indirect buffer, SSBO or program active for later rendering.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL43.GL_DRAW_INDIRECT_BUFFER, 0);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        GL20.glUseProgram(0);

        // Resetting the pool after drawing lets the next frame's instances reuse the same matrix
        // arrays.
        BATCHES.clear();
        poolIndex = 0;
    }

    /**
     * Safe to call on a partial init, as each handle is deleted only when it is not -1; clearing
     * MESHES makes every entity type extract again after a new init.
     */
    public static void cleanup() {
        if (mdiProgram != -1) { GL20.glDeleteProgram(mdiProgram); mdiProgram = -1; }
        if (vao != -1)         { GL30.glDeleteVertexArrays(vao); vao = -1; }
        if (sharedVbo != -1)   { GL15.glDeleteBuffers(sharedVbo); sharedVbo = -1; }
        if (sharedEbo != -1)   { GL15.glDeleteBuffers(sharedEbo); sharedEbo = -1; }
        if (indirectBuffer != -1) { GL15.glDeleteBuffers(indirectBuffer); indirectBuffer = -1; }
        if (ssbo != -1)        { GL15.glDeleteBuffers(ssbo); ssbo = -1; }
        initialized = false;
        ALL_VERTICES.clear();
        ALL_INDICES.clear();
        MESHES.clear();
        BATCHES.clear();
        MATRIX_POOL.clear();
        poolIndex = 0;
    }
}
