/*
 * Runs light propagation for a batch of chunk requests on the GPU with a compute program, and
 * returns block and sky light sections for each chunk. The constructor sizes a padded grid from
 * the tallest request. execute loads the program once, grows three shared storage buffers as
 * needed and uploads all chunks' block data back to back. It then runs a seed pass plus 15
 * ping-pong passes for block light, and the same again for sky light. After each phase the
 * last-written buffer is read back, and extractSections packs it into nibble arrays.
 */
package com.cymevel.gl;

import com.cymevel.core.GPUTask;
import com.cymevel.core.LightBatchManager;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;

public class LightComputeTask extends GPUTask<List<LightComputeTask.LightResult>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds one chunk's results: one 2048-byte nibble array per section for block light and one
     * for sky light, in the request's section order.
     */
    public static class LightResult { public final byte[][] blockLightSections; public final byte[][] skyLightSections; public LightResult(byte[][] b, byte[][] s) { this.blockLightSections = b; this.skyLightSections = s; } }
    /**
     * Every chunk uses the same padded grid of 18 by gridY by 18 voxels, which is 16 blocks plus a
     * one-voxel border on each side, so chunk c starts at int offset c * voxelsPerChunk.
     */
    private final List<LightBatchManager.LightRequest> requests; private final int chunkCount; private final int sectionCount, height; private final int gridX = 18, gridZ = 18, gridY, voxelsPerChunk, totalVoxels;
    /**
     * Program and uniform locations are static and shared by every task; -1 means not yet created,
     * and initShader uses that to load only once.
     */
    private static int program = -1, locGridX = -1, locGridY = -1, locGridZ = -1, locChunkCount = -1, locPassType = -1;
    /**
     * Binding 0 holds block data, while lightA and lightB take turns as input (binding 1) and
     * output (binding 2) of the propagation passes.
     */
    private static int blockDataSsbo = -1, lightASsbo = -1, lightBSsbo = -1;
    /**
     * Voxel capacity of the three buffers and of readbackBuffer; it only grows, because smaller
     * batches reuse the existing allocation.
     */
    private static int allocatedVoxelCapacity = 0; private static ByteBuffer readbackBuffer = null;
    public LightComputeTask(List<LightBatchManager.LightRequest> requests) {
        // The section count starts at 16, so the grid is never shorter than 256 blocks even when
        // every request has fewer sections.
        this.requests = requests; this.chunkCount = requests.size(); int maxSections = 16;
        for (LightBatchManager.LightRequest req : requests) if (req.sectionCount > maxSections) maxSections = req.sectionCount;
        // Example: with 24 sections, height is 384, gridY is 386 and voxelsPerChunk is 18*386*18 =
        // 125064, so three chunks need 375192 voxels.
        this.sectionCount = maxSections; this.height = maxSections * 16; this.gridY = this.height + 2;
        this.voxelsPerChunk = gridX * gridY * gridZ; this.totalVoxels = voxelsPerChunk * this.chunkCount;
    }
    /**
     * Synchronized and guarded by program != -1, so after a success the source is read and
     * compiled only once; after a failure program stays -1 and the next call tries again.
     */
    private static synchronized void initShader() {
        if (program != -1) return;
        try {
            String source;
            try (InputStream is = LightComputeTask.class.getResourceAsStream("/assets/cymevel/shaders/light_propagation.comp")) {
                if (is == null) throw new RuntimeException("Could not find light_propagation.comp");
                source = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            program = GLShaderManager.createComputeProgram("cymevel:light_propagation", source);
            if (program != -1) {
                locGridX = GL20.glGetUniformLocation(program, "grid_x"); locGridY = GL20.glGetUniformLocation(program, "grid_y"); locGridZ = GL20.glGetUniformLocation(program, "grid_z");
                locChunkCount = GL20.glGetUniformLocation(program, "chunk_count"); locPassType = GL20.glGetUniformLocation(program, "pass_type");
                LOGGER.info("[GPU Light] Compute shader initialized successfully. Program: {}", program);
            } else LOGGER.error("[GPU Light] Failed to create compute shader program");
        } catch (Exception e) { LOGGER.error("[GPU Light] Failed to load light_propagation.comp", e); }
    }
    /**
     * Returns early when the current allocation is big enough; otherwise it frees the old buffers
     * and creates three new ones with 4 bytes (one int) per voxel. Example: one 16-section chunk
     * has 83592 voxels, so each buffer is 334368 bytes and the log shows 326 KB.
     */
    private static synchronized void ensureBuffers(int requiredVoxels) {
        if (allocatedVoxelCapacity >= requiredVoxels && blockDataSsbo != -1) return;
        if (blockDataSsbo != -1) GL15.glDeleteBuffers(blockDataSsbo);
        if (lightASsbo != -1) GL15.glDeleteBuffers(lightASsbo);
        if (lightBSsbo != -1) GL15.glDeleteBuffers(lightBSsbo);
        int bufferSizeBytes = requiredVoxels * 4;
        blockDataSsbo = GL15.glGenBuffers(); GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, blockDataSsbo);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bufferSizeBytes, GL15.GL_DYNAMIC_DRAW);
        lightASsbo = GL15.glGenBuffers(); GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, lightASsbo);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bufferSizeBytes, GL15.GL_DYNAMIC_DRAW);
        lightBSsbo = GL15.glGenBuffers(); GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, lightBSsbo);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bufferSizeBytes, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        // The readback buffer has the same size as the storage buffers, so a whole light buffer
        // can be copied back in one call.
        readbackBuffer = BufferUtils.createByteBuffer(bufferSizeBytes);
        allocatedVoxelCapacity = requiredVoxels;
        LOGGER.info("[GPU Light] Allocated SSBO buffers for {} voxels ({} KB each)", requiredVoxels, bufferSizeBytes / 1024);
    }
    @Override public void execute() {
        // Each failure path completes the future exceptionally rather than throwing, so callers
        // always receive a finished result.
        if (!GLShaderManager.isSupported()) { result.completeExceptionally(new UnsupportedOperationException("Compute Shaders not supported")); return; }
        // An empty batch completes with an empty list before any GL call.
        if (chunkCount == 0) { result.complete(new ArrayList<>()); return; }
        initShader(); if (program == -1) { result.completeExceptionally(new IllegalStateException("Light compute shader not compiled")); return; }
        ensureBuffers(totalVoxels);
        IntBuffer uploadBuffer = BufferUtils.createIntBuffer(totalVoxels);
        for (int c = 0; c < chunkCount; c++) {
            // Shorter block arrays are zero-padded and longer ones are cut off, so each chunk
            // fills exactly voxelsPerChunk ints and the offsets used later stay aligned.
            int[] chunkData = requests.get(c).blockData; int copyLen = Math.min(chunkData.length, voxelsPerChunk);
            uploadBuffer.put(chunkData, 0, copyLen);
            for (int pad = copyLen; pad < voxelsPerChunk; pad++) uploadBuffer.put(0);
        }
        // flip sets the limit to the ints written, so glBufferSubData uploads exactly totalVoxels
        // values starting at offset 0.
        uploadBuffer.flip();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, blockDataSsbo); GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, uploadBuffer);
        GL20.glUseProgram(program);
        GL20.glUniform1i(locGridX, gridX); GL20.glUniform1i(locGridY, gridY); GL20.glUniform1i(locGridZ, gridZ); GL20.glUniform1i(locChunkCount, chunkCount);
        // Work-group counts are rounded-up divisions, and Z spans all chunks side by side.
        // Example: gridY 258 with two chunks gives wx 3, wy 65, totalZ 36 and wz 5.
        int wx = (gridX + 5) / 6, wy = (gridY + 3) / 4, totalZ = gridZ * chunkCount, wz = (totalZ + 7) / 8;
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, blockDataSsbo);
        // 方块光：初始化光源，然后在两个光照缓冲之间交替迭代传播 15 次
        GL20.glUniform1i(locPassType, 0); GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, lightASsbo);
        // Pass type 0 seeds block light into lightA; the barrier makes those writes visible to the
        // first propagation pass.
        GL43.glDispatchCompute(wx, wy, wz); GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
        int currentInSsbo = lightASsbo, currentOutSsbo = lightBSsbo;
        GL20.glUniform1i(locPassType, 1);
        // The roles swap after each dispatch, so currentInSsbo always names the buffer just
        // written; the 15 passes write B, A, B and so on, which leaves the final result in lightB.
        for (int i = 0; i < 15; i++) {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, currentInSsbo); GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, currentOutSsbo);
            GL43.glDispatchCompute(wx, wy, wz); GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            int temp = currentInSsbo; currentInSsbo = currentOutSsbo; currentOutSsbo = temp;
        }
        // Block light is read back and unpacked here because the sky passes below reuse lightA,
        // lightB and readbackBuffer and overwrite them.
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, currentInSsbo);
        readbackBuffer.clear(); GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, readbackBuffer);
        // asIntBuffer keeps the native byte order that BufferUtils gave the buffer, so the ints
        // read back as GL wrote them.
        IntBuffer blockLightInts = readbackBuffer.asIntBuffer();
        byte[][][] batchBlockSections = new byte[chunkCount][][];
        // Each chunk is unpacked with its own sectionCount, so a shorter chunk ignores the upper
        // part of the shared-height grid.
        for (int c = 0; c < chunkCount; c++) batchBlockSections[c] = extractSections(blockLightInts, c * voxelsPerChunk, requests.get(c).sectionCount);
        // 天空光：按列初始化（Y 方向只派发一组），再同样交替迭代传播 15 次
        GL20.glUniform1i(locPassType, 2); GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, lightASsbo);
        GL43.glDispatchCompute(wx, 1, wz); GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
        // Same ping-pong as for block light: the seed went into lightA, and after 15 swaps the
        // final sky light is again in lightB.
        currentInSsbo = lightASsbo; currentOutSsbo = lightBSsbo;
        GL20.glUniform1i(locPassType, 3);
        for (int i = 0; i < 15; i++) {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, currentInSsbo); GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, currentOutSsbo);
            GL43.glDispatchCompute(wx, wy, wz); GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            int temp = currentInSsbo; currentInSsbo = currentOutSsbo; currentOutSsbo = temp;
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, currentInSsbo);
        readbackBuffer.clear(); GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, readbackBuffer);
        IntBuffer skyLightInts = readbackBuffer.asIntBuffer();
        byte[][][] batchSkySections = new byte[chunkCount][][];
        for (int c = 0; c < chunkCount; c++) batchSkySections[c] = extractSections(skyLightInts, c * voxelsPerChunk, requests.get(c).sectionCount);
        // Unbinds the buffer and the program so that later GL work does not inherit this state.
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0); GL20.glUseProgram(0);
        List<LightResult> results = new ArrayList<>(chunkCount);
        // Results keep request order, so index c matches requests.get(c).
        for (int c = 0; c < chunkCount; c++) results.add(new LightResult(batchBlockSections[c], batchSkySections[c]));
        result.complete(results);
    }
    // 从 18×18 填充网格中取出每个区段的光照值，打包为每区段 2048 字节的半字节数组
    private byte[][] extractSections(IntBuffer lightInts, int chunkOffset, int chunkSections) {
        // New arrays start zero-filled, which the |= writes below rely on.
        byte[][] sections = new byte[chunkSections][2048];
        for (int s = 0; s < chunkSections; s++) {
            byte[] sectionData = sections[s]; int sectionBaseY = s * 16;
            for (int y = 0; y < 16; y++) {
                // Padded coordinates add 1 on each axis to skip the border; the layout is Y-major,
                // then Z, then X, so one Y layer holds 18*18 = 324 ints.
                int paddedY = sectionBaseY + y + 1;
                for (int z = 0; z < 16; z++) {
                    int paddedZ = z + 1;
                    for (int x = 0; x < 16; x++) {
                        int paddedX = x + 1;
                        // Example: section 1 at x=y=z=0 gives paddedY 17 and index chunkOffset +
                        // 17*324 + 18 + 1 = chunkOffset + 5527.
                        int voxelIdx = chunkOffset + paddedY * gridX * gridZ + paddedZ * gridX + paddedX;
                        int lightLevel = lightInts.get(voxelIdx) & 0xF;
                        // blockIndex y*256 + z*16 + x runs from 0 to 4095, and two values share
                        // each byte: even indices take the low nibble and odd ones the high
                        // nibble, so x=0 and x=1 both land in byte 0.
                        int blockIndex = (y << 8) | (z << 4) | x; int byteIndex = blockIndex >> 1;
                        if ((blockIndex & 1) == 0) sectionData[byteIndex] |= lightLevel;
                        else sectionData[byteIndex] |= lightLevel << 4;
                    }
                }
            }
        }
        return sections;
    }
}
