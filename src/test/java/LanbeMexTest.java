/*
 * Runs the lanbeMex program end to end and checks the PDF it writes. Each test builds a config
 * file in a temporary folder, starts a child JVM on the current classpath, checks the exit code,
 * then opens the PDF with the iText reader to inspect page count, size, text, fonts, colors and
 * streams. config and roda share the temporary folder, and roda fills saida, so roda must run
 * before a test reads saida or the PDF.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Roda o programa de verdade (java lanbeMex <cfg>) num processo filho e le o PDF gerado com o iText.
public class LanbeMexTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Holds the merged stdout and stderr of the last roda call, and starts empty so it is never
	 * null when used as an assertion message.
	 */
	private String saida = "";

	private File pdf() {
		// Every base config points caminho at this one file, so a second run in the same test
		// overwrites it or, with concatenar=sim, appends to it.
		return new File(pasta.getRoot(), "saida.pdf");
	}

	// Configuracao de base, sem debug; as linhas dadas vem depois e, com a mesma chave, valem no lugar das de base
	private String[] config(String... linhas) throws IOException {
		// newFile gives a new unique name on each call, so one test can build several configs.
		File cfg = pasta.newFile();
		try (PrintWriter out = new PrintWriter(cfg, "UTF-8")) {
			out.println("caminho=" + pdf().getPath());
			out.println("temporario=" + pasta.getRoot().getPath());
			out.println("height=200");
			out.println("weight=300");
			out.println("concatenar=nao");
			// Because the base already opens one page, a config with no extra lines yields exactly
			// one page.
			out.println("lanbemex=criarNovaPagina()");
			for (String linha : linhas)
				out.println(linha);
		}
		return new String[] { cfg.getPath() };
	}

	// Roda o programa e confere o codigo de saida, mostrando o que ele escreveu quando nao confere
	private void roda(int codigo, String... args) throws Exception {
		// Uses the running JVM's own java binary and classpath, so the child finds the same
		// lanbeMex class and libraries.
		List<String> comando = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "lanbeMex"));
		comando.addAll(Arrays.asList(args));
		// Merging stderr into stdout and reading everything before waitFor keeps the child from
		// blocking on a full pipe. The working directory makes relative paths such as
		// nao-existe.png resolve inside the temporary folder.
		Process p = new ProcessBuilder(comando).directory(pasta.getRoot()).redirectErrorStream(true).start();
		saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(saida, codigo, p.waitFor());
	}

	private String texto(PdfReader reader, int pagina) throws IOException {
		return new PdfTextExtractor(reader).getTextFromPage(pagina);
	}

	// O primeiro fluxo do PDF com este /Subtype (imagem, template), ou null
	private String fluxo(PdfReader reader, PdfName tipo) throws IOException {
		// Object 0 is not a real object, so the scan starts at 1 and stops before getXrefSize.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject objeto = reader.getPdfObject(i);
			// ISO-8859-1 turns each byte into one char, so raw PDF operators can be searched as
			// text.
			if (objeto instanceof PRStream && tipo.equals(((PRStream) objeto).get(PdfName.SUBTYPE)))
				return new String(PdfReader.getStreamBytes((PRStream) objeto), StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	@Test
	public void paginasETexto() throws Exception {
		// The later debug=(null) must turn off the earlier debug=true, since the output may not
		// echo the commands. The # line must be skipped.
		roda(0, config("debug=true", "debug=(null)", "lanbemex=adicionaTexto(Primeira;20;150;0)",
				"#lanbemex=adicionaTexto(Comentada;20;120;0)", "lanbemex=(null)",
				"lanbemex=criarNovaPagina()", "lanbemex=adicionaTexto(Segunda;20;150;0)"));
		assertFalse(saida, saida.contains("lanbemex=adicionaTexto"));
		PdfReader reader = new PdfReader(pdf().getPath());
		assertEquals(2, reader.getNumberOfPages());
		Rectangle tamanho = reader.getPageSize(1);
		// The page is 15 points larger than configured: weight 300 gives width 315, and height 200
		// gives height 215.
		assertEquals(315f, tamanho.getWidth(), 0.01f);
		assertEquals(215f, tamanho.getHeight(), 0.01f);
		String primeira = texto(reader, 1), segunda = texto(reader, 2);
		assertTrue(primeira.contains("Primeira"));
		assertFalse(primeira.contains("Comentada"));
		assertTrue(segunda.contains("Segunda"));
		assertFalse(segunda.contains("Primeira"));
	}

	@Test
	public void fontesECores() throws Exception {
		roda(0, config("lanbemex=defineFonte(Times-Bold;14)", "lanbemex=defineCor(azul)",
				"lanbemex=adicionaTexto(Azul;20;150;0)", "lanbemex=defineCorRGB(51;102;153)",
				"lanbemex=adicionaTexto(RGB;20;120;0)"));
		PdfReader reader = new PdfReader(pdf().getPath());
		PdfDictionary fontes = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
		String nomes = "";
		// Font entries may be indirect references, so each one is resolved before reading its
		// BASEFONT.
		for (Object chave : fontes.getKeys())
			nomes += ((PdfDictionary) PdfReader.getPdfObject(fontes.get((PdfName) chave))).get(PdfName.BASEFONT);
		assertTrue(nomes, nomes.contains("Times-Bold"));
		String conteudo = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
		// rg sets the fill color: blue is 0 0 1, and 51, 102 and 153 divided by 255 give 0.2, 0.4
		// and 0.6.
		assertTrue(conteudo, conteudo.contains("0 0 1 rg"));
		assertTrue(conteudo, conteudo.contains("0.2 0.4 0.6 rg"));
		assertTrue(texto(reader, 1).contains("Azul"));
	}

	@Test
	public void verticalESublinhado() throws Exception {
		roda(0, config("lanbemex=adicionaVertical(Vertical;Helvetica;10;60;40)",
				"lanbemex=sublinhado(Sublinhado)"));
		PdfReader reader = new PdfReader(pdf().getPath());
		// Whitespace is removed because the extracted vertical text may carry breaks between
		// glyphs.
		String texto = texto(reader, 1).replaceAll("\\s", "");
		assertTrue(texto, texto.contains("Vertical"));
		assertTrue(texto, texto.contains("Sublinhado"));
	}

	@Test
	public void imagem() throws Exception {
		File png = pasta.newFile("imagem.png");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		roda(0, config("lanbemex=adicionaImagem(" + png.getPath() + ";40;30;10;20)"));
		assertTrue(fluxo(new PdfReader(pdf().getPath()), PdfName.IMAGE) != null);

		// Deleting the file ensures the second check reads only the output of the run with the
		// missing image.
		assertTrue(pdf().delete());
		roda(0, config("lanbemex=adicionaImagem(nao-existe.png;40;30;10;20)"));
		assertTrue(saida, saida.contains("nao-existe.png"));
		assertEquals(1, new PdfReader(pdf().getPath()).getNumberOfPages());
	}

	@Test
	public void barcode() throws Exception {
		roda(0, config("lanbemex=adicionaBarcode(12345678;100;20;30;1)"));
		// o codigo de barras fica num template: as barras e os digitos estao no fluxo dele
		String barras = fluxo(new PdfReader(pdf().getPath()), PdfName.FORM);
		// Splitting on " re" counts rectangle operators, so more than 20 pieces means many bars
		// were drawn.
		assertTrue(barras, barras.contains("(12345678)Tj") && barras.split(" re").length > 20);

		// With a seven-digit value the program must exit with code 7.
		roda(7, config("lanbemex=adicionaBarcode(1234567;100;20;30;1)"));
	}

	@Test
	public void grade() throws Exception {
		roda(0, config("lanbemex=adicionaGrade()"));
		String texto = texto(new PdfReader(pdf().getPath()), 1);
		assertTrue(texto, texto.contains("190"));
		assertTrue(texto, texto.contains("290"));
	}

	@Test
	public void concatenar() throws Exception {
		roda(0, config("concatenar=sim", "lanbemex=adicionaTexto(Antigo;20;150;0)"));
		assertEquals(1, new PdfReader(pdf().getPath()).getNumberOfPages());

		roda(0, config("concatenar=sim", "lanbemex=adicionaTexto(Novo;20;150;0)"));
		assertFalse(saida, saida.contains("lanbemex=adicionaTexto"));
		PdfReader reader = new PdfReader(pdf().getPath());
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(texto(reader, 1).contains("Antigo"));
		assertTrue(texto(reader, 2).contains("Novo"));
		// The concatenation must leave no temp.pdf or temp1.pdf in the temporario folder.
		assertFalse(new File(pasta.getRoot(), "temp.pdf").exists());
		assertFalse(new File(pasta.getRoot(), "temp1.pdf").exists());
	}

	@Test
	public void erros() throws Exception {
		// Both no argument and a missing config file must give exit code 4.
		roda(4);
		roda(4, new File(pasta.getRoot(), "nao-existe.cfg").getPath());
		// This caminho comes after the base line, so it replaces it. A path inside a missing
		// folder must give exit code 1.
		roda(1, config("caminho=" + new File(pasta.getRoot(), "nao-existe/saida.pdf")));
	}
}
